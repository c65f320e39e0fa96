package com.welrevio.core.storage

import java.io.File

/** Where Celeste keeps its data. */
object CelestePaths {
    /** The folder holding the jar (or classes folder) the program runs from, if it can be found. */
    internal val programDir: File?
        get() = runCatching {
            File(CelestePaths::class.java.protectionDomain.codeSource.location.toURI()).absoluteFile.parentFile
        }.getOrNull()

    /** The data folder of an older install, moved into the new one by [migrateLegacyDataIfEmpty]. */
    internal val legacyStorageDir: File
        get() = File(System.getProperty("user.home"), ".celeste")

    /** True when a `data` folder stands beside the program (portable mode). */
    val isPortable: Boolean get() = programDir?.let { File(it, "data").isDirectory } == true

    fun defaultStorageDir(): File =
        if (isPortable) File(programDir, "data") else File(System.getProperty("user.home"), "CelesteDesktop")

    /** Moves the data of an older install into [storageDir] when that folder is still empty. */
    fun migrateLegacyDataIfEmpty(storageDir: File): Boolean {
        val legacy = legacyStorageDir
        // list() is null for a missing folder (nothing to move, or free to fill) and for a plain file.
        if (legacy.list().isNullOrEmpty() || (storageDir.exists() && storageDir.list()?.isEmpty() != true)) return false
        // Copy first and delete after, so a failed copy leaves the old data where it was.
        val migrated = runCatching { legacy.copyRecursively(storageDir) }.getOrDefault(false)
        if (migrated) legacy.deleteRecursively()
        return migrated
    }
}
