package com.welrevio.core.storage

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object AtomicFiles {
    /** Writes to a temporary file in the same folder, then moves it over [file]. */
    fun writeText(file: File, text: String) {
        val temp = Files.createTempFile(file.absoluteFile.parentFile.toPath(), file.name, ".tmp")
        try {
            Files.writeString(temp, text, Charsets.UTF_8)
            try {
                Files.move(temp, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: AtomicMoveNotSupportedException) {
                // Some file systems cannot swap atomically; a plain replace is the next best thing.
                Files.move(temp, file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temporary file is gone already.
            Files.deleteIfExists(temp)
        }
    }
}
