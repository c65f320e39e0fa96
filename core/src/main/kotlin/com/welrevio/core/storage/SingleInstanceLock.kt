package com.welrevio.core.storage

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException

sealed class InstanceLockResult {
    /** Holds the lock file open and locked until [close]. */
    class Acquired internal constructor(
        private val lockHandle: RandomAccessFile,
        private val instanceLock: FileLock
    ) : InstanceLockResult(), AutoCloseable {
        override fun close() {
            // onCloseRequest may have released and closed these already. The repeat then throws, and
            // runCatching swallows it.
            runCatching {
                instanceLock.release()
                lockHandle.close()
            }
        }
    }
    object AlreadyRunning : InstanceLockResult()
    class StorageError(val directory: File, val cause: Throwable) : InstanceLockResult()
}

object SingleInstanceLock {
    fun acquire(storageDir: File): InstanceLockResult {
        // The directory must exist before the lock file is opened in "rw" mode, or RandomAccessFile
        // fails and the folder is reported as not writable.
        storageDir.mkdirs()

        val lockFile = File(storageDir, ".celeste_instance.lock")

        // ── Guardado de instancia única (Single Instance Lock) ────────────────────
        val lockHandle = runCatching { RandomAccessFile(lockFile, "rw") }
            .getOrElse { return InstanceLockResult.StorageError(storageDir, it) }
        // tryLock returns null when another process holds the lock. It throws if this JVM already
        // holds it (OverlappingFileLockException), so both cases read as "already running".
        val instanceLock = try {
            lockHandle.channel.tryLock()
        } catch (e: OverlappingFileLockException) {
            null
        } catch (e: IOException) {
            runCatching { lockHandle.close() }
            return InstanceLockResult.StorageError(storageDir, e)
        }

        if (instanceLock == null) {
            // Closes the handle opened above, even though no lock was obtained.
            runCatching { lockHandle.close() }
            return InstanceLockResult.AlreadyRunning
        }
        return InstanceLockResult.Acquired(lockHandle, instanceLock)
    }
}
