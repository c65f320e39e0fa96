/*
 * Caches decoded images by URL under one lock, evicting least recently used entries past 128.
 */
package com.welrevio.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap

import java.util.LinkedHashMap

object RemoteImageCache {
    private const val MAX_ENTRIES = 128
    private val lock = Any()
    /**
     * Access order moves each read or written key to the end, so the first key is least recently
     * used.
     */
    private val map = LinkedHashMap<String, ImageBitmap>(MAX_ENTRIES, 0.75f, true)

    fun get(url: String): ImageBitmap? = synchronized(lock) { map[url] }

    fun put(url: String, bitmap: ImageBitmap) {
        synchronized(lock) {
            map[url] = bitmap
            while (map.size > MAX_ENTRIES) {
                val eldest = map.keys.firstOrNull()
                map.remove(eldest)
            }
        }
    }
}
