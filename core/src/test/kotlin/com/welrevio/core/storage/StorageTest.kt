/*
 * Covers the storage helpers: the single-instance lock, atomic file writes, and the data folder
 * rules in CelestePaths. The lock is tested within one process, against a second JVM that runs
 * this file's main, and on a folder that cannot be created. The CelestePaths tests create and
 * remove folders at real program and legacy locations outside the temporary directory.
 */
package com.welrevio.core.storage

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class StorageTest {
    @TempDir
    lateinit var tmp: File

    @Test
    fun `the lock is taken once and is free again after close`() {
        val dir = File(tmp, "datos")
        val first = SingleInstanceLock.acquire(dir)
        assertTrue(first is InstanceLockResult.Acquired)
        // Taking the lock creates the lock file inside the data folder, making the folder first if
        // needed.
        assertTrue(File(dir, ".celeste_instance.lock").isFile)
        assertEquals(InstanceLockResult.AlreadyRunning, SingleInstanceLock.acquire(dir))
        (first as InstanceLockResult.Acquired).close()
        val again = SingleInstanceLock.acquire(dir)
        assertTrue(again is InstanceLockResult.Acquired)
        (again as InstanceLockResult.Acquired).close()
    }

    @Test
    fun `a lock held by another process reads as already running`() {
        val java = ProcessHandle.current().info().command().get()
        val cp = System.getProperty("java.class.path")
        // StorageTestKt is the class Kotlin generates for this file's top-level main, so the child
        // JVM runs it with the same classpath.
        val other = ProcessBuilder(java, "-cp", cp, "com.welrevio.core.storage.StorageTestKt", tmp.path).start()
        try {
            // Waiting for "ok" ensures the child already holds the lock before this process tries
            // to take it.
            assertEquals("ok", other.inputReader().readLine())
            assertEquals(InstanceLockResult.AlreadyRunning, SingleInstanceLock.acquire(tmp))
        } finally {
            // Ending the child process frees its lock.
            other.destroy()
        }
    }

    @Test
    fun `a folder that cannot be made is a storage error`() {
        // A regular file in the path stops the data folder from being created.
        val dir = File(tmp, "archivo").apply { writeText("no soy carpeta") }
        val result = SingleInstanceLock.acquire(File(dir, "datos"))
        assertTrue(result is InstanceLockResult.StorageError)
        assertEquals(File(dir, "datos"), (result as InstanceLockResult.StorageError).directory)
    }

    @Test
    fun `atomic write replaces the content and leaves no temporary file`() {
        val file = File(tmp, "preferencias.properties").apply { writeText("viejo") }
        AtomicFiles.writeText(file, "fontSize=30\nnombre=Señor")
        assertEquals("fontSize=30\nnombre=Señor", file.readText(Charsets.UTF_8))
        // Only the target file is left in the folder, so no temporary file remains.
        assertEquals(listOf(file.name), tmp.list()!!.toList())
    }

    @Test
    fun `a data folder beside the program turns on portable mode`() {
        val data = File(CelestePaths.programDir, "data")
        // Portable mode must be off before the data folder exists, and the default folder then
        // lies directly under the user's home.
        assertFalse(CelestePaths.isPortable)
        assertEquals(File(System.getProperty("user.home")), CelestePaths.defaultStorageDir().parentFile)
        try {
            data.mkdirs()
            assertTrue(CelestePaths.isPortable)
            assertEquals(data, CelestePaths.defaultStorageDir())
        } finally {
            // The folder is removed even if an assertion fails, so later runs start without
            // portable mode.
            data.delete()
        }
    }

    @Test
    fun `legacy data moves only into an empty folder`() {
        // The legacy folder is cleared first, so the test starts with only the file written below.
        val legacy = CelestePaths.legacyStorageDir.apply { deleteRecursively(); mkdirs() }
        File(legacy, "favoritos.json").writeText("[1]")
        val full = File(tmp, "llena").apply { mkdirs(); File(this, "otro").writeText("x") }
        // A target that already holds a file is refused, and the legacy data stays in place.
        assertFalse(CelestePaths.migrateLegacyDataIfEmpty(full))
        assertTrue(File(legacy, "favoritos.json").isFile)

        val empty = File(tmp, "nueva")
        assertTrue(CelestePaths.migrateLegacyDataIfEmpty(empty))
        assertEquals("[1]", File(empty, "favoritos.json").readText())
        // After a move into an empty folder, the legacy folder no longer exists.
        assertFalse(legacy.exists())
    }
}

/** The second program of the test above: holds the lock until it is ended. */
fun main(args: Array<String>) {
    // The result is ignored, and the lock stays held for as long as this process runs.
    SingleInstanceLock.acquire(File(args[0]))
    println("ok")
    // Blocks on standard input, so the process keeps running until the test ends it.
    readLine()
}
