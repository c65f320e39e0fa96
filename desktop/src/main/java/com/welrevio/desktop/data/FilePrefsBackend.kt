/*
 * Keeps preferences in an in-memory Properties map guarded by lock and saves them to a properties
 * file on one background daemon thread. Each put updates the map, marks it dirty and queues a
 * write. That write clones the map under lock, saves it atomically and then deletes the legacy
 * file. On first load, the store falls back to the legacy file and then to the registry node. A
 * flush call writes on the caller's thread instead.
 */
package com.welrevio.desktop.data

import com.welrevio.core.storage.AtomicFiles
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.StringWriter
import java.util.Properties
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.prefs.Preferences

internal class FilePrefsBackend(
    private val file: File,
    private val legacyFile: File? = null
) : PrefsBackend {
    private val lock = Any()
    // Held from snapshot to write, so an older snapshot is never written after a newer one.
    private val writeLock = Any()
    private val props = Properties()
    /**
     * Set before each write is queued and cleared by whichever write takes the snapshot, so a
     * burst of puts collapses into one save while the remaining queued writes return early.
     */
    private val dirty = AtomicBoolean(false)
    private val writer = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "celeste-prefs-writer").apply { isDaemon = true }
    }

    init {
        load()
    }

    private fun load() {
        synchronized(lock) {
            props.clear()
            // A file that exists but fails to parse is treated like a missing one.
            val loaded = loadProps(file) ?: loadProps(legacyFile)
            if (loaded == null) {
                seedFromRegistryLocked()
                return
            }
            props.putAll(loaded)
        }
    }

    private fun loadProps(candidate: File?): Properties? {
        if (candidate == null || !candidate.exists()) return null
        return runCatching {
            FileInputStream(candidate).use { input ->
                Properties().apply {
                    load(InputStreamReader(input, Charsets.UTF_8))
                }
            }
        }.getOrNull()
    }

    // Copies values from the registry node into the file store when no file exists yet.
    private fun seedFromRegistryLocked() {
        val legacy = runCatching {
            Preferences.userRoot().node("com/welrevio/desktop")
        }.getOrNull() ?: return

        val keys = runCatching { legacy.keys() }.getOrNull() ?: return
        for (key in keys) {
            val value = runCatching { legacy.get(key, null) }.getOrNull() ?: continue
            props.setProperty(key, value)
        }
        // Seeded values are only marked dirty here, so they reach disk on the next put or flush.
        if (!props.isEmpty) {
            dirty.set(true)
        }
    }

    override fun get(key: String): String? = synchronized(lock) {
        props.getProperty(key)
    }

    override fun put(key: String, value: String?) {
        synchronized(lock) {
            if (value == null) props.remove(key) else props.setProperty(key, value)
        }
        scheduleWrite()
    }

    private fun scheduleWrite() {
        dirty.set(true)
        writer.execute { writeSnapshot() }
    }

    private fun writeSnapshot(): Unit = synchronized(writeLock) {
        val snapshot: Properties
        synchronized(lock) {
            // Checked under lock so a change made before this point is in the snapshot, and one
            // made after it sets dirty again and queues its own write.
            if (!dirty.compareAndSet(true, false)) return
            snapshot = props.clone() as Properties
        }
        runCatching {
            val text = StringWriter().use { writer ->
                snapshot.store(writer, "Celeste Desktop - Preferencias (Modo Portable)")
                writer.toString()
            }
            AtomicFiles.writeText(file, text)
            // Runs only if the atomic write did not throw, because an exception skips the rest of
            // this block.
            legacyFile?.takeIf { it.exists() && it != file }?.delete()
        }
    }

    override fun flush() {
        // Writes synchronously when something is pending; writeLock orders this with the
        // background writer.
        if (!dirty.get()) return
        writeSnapshot()
    }
}
