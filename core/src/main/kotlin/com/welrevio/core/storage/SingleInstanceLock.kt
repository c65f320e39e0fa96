package com.welrevio.core.storage

import java.io.File

sealed class InstanceLockResult {
    class Acquired internal constructor(/* lock state */) : InstanceLockResult(), AutoCloseable {
        override fun close(): Unit = TODO()
    }
    object AlreadyRunning : InstanceLockResult()
    class StorageError(val directory: File, val cause: Throwable) : InstanceLockResult()
}

object SingleInstanceLock {
    fun acquire(storageDir: File): InstanceLockResult = TODO()
}
