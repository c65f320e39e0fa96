package com.welrevio.core.storage

import java.io.File

object AtomicFiles {
    /** Writes to a temporary file in the same folder, then moves it over [file]. */
    fun writeText(file: File, text: String): Unit = TODO()
}
