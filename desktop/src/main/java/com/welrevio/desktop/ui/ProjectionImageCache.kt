/*
 * Keeps up to 16 images keyed by URL behind one lock, and put evicts the least recently used
 * entries.
 */
package com.welrevio.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap

import java.util.LinkedHashMap

/** Small LRU cache for projection images. */
object ProjectionImageCache {
    private const val MAX_ENTRIES = 16
    private val lock = Any()
    /**
     * The true flag orders entries by access, so the first key is the least recently read or
     * written.
     */
    private val map = LinkedHashMap<String, ImageBitmap>(MAX_ENTRIES, 0.75f, true)

    fun get(url: String): ImageBitmap? = synchronized(lock) { map[url] }

    fun put(url: String, bitmap: ImageBitmap) {
        synchronized(lock) {
            map[url] = bitmap
            while (map.size > MAX_ENTRIES) {
                val oldest = map.keys.firstOrNull()
                map.remove(oldest)
            }
        }
    }
}
