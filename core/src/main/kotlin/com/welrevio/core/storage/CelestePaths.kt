package com.welrevio.core.storage

import java.io.File

/** Where Celeste keeps its data. */
object CelestePaths {
    /** True when a `data` folder stands beside the program (portable mode). */
    val isPortable: Boolean get() = TODO()

    fun defaultStorageDir(): File = TODO()

    /** Moves the data of an older install into [storageDir] when that folder is still empty. */
    fun migrateLegacyDataIfEmpty(storageDir: File): Boolean = TODO()
}
