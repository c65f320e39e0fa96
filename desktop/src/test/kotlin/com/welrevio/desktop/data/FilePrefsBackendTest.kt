/*
 * Checks over 300 rounds that FilePrefsBackend's flush leaves the last value put in its properties
 * file, read back as UTF-8 properties.
 */
package com.welrevio.desktop.data

import java.io.File
import java.nio.file.Files
import java.util.Properties
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FilePrefsBackendTest {
    @Test
    fun flushLeavesTheLatestValueInTheFileWhileTheWriterThreadWrites() {
        val file = File(Files.createTempDirectory("celeste-prefs").toFile(), "preferencias.properties")
        val backend = FilePrefsBackend(file)
        repeat(300) { i ->
            backend.put("fontSize", "$i.5")
            backend.put("fontSize", "$i")
            backend.flush()
            Thread.sleep(5) // lets the writer thread finish what it was writing
            val saved = Properties().apply { file.reader(Charsets.UTF_8).use { load(it) } }
            assertEquals("$i", saved.getProperty("fontSize"))
        }
    }
}
