/*
 * Exposes typed desktop settings over a string key-value backend, parsing each value on read and
 * falling back to a default or null when it is missing or malformed. The create factory chooses a
 * properties-file backend in portable mode and a java.util.prefs node otherwise. The
 * save-directory and aspect-ratio setters flush at once, while the other setters leave persistence
 * to the backend or to a later flush call.
 */
package com.welrevio.desktop.data

import com.welrevio.core.storage.CelestePaths
import java.io.File

class DesktopPreferences private constructor(private val backend: PrefsBackend) {

    /**
     * Null means no stored choice, and setting null removes the key; toBooleanStrictOrNull accepts
     * only exact "true" or "false", so any other stored text also reads as null.
     */
    var darkMode: Boolean?
        get() = backend.get(KEY_DARK)?.toBooleanStrictOrNull()
        set(value) = backend.put(KEY_DARK, value?.toString())

    /**
     * Stored values outside the range are clamped rather than dropped, so "50" reads as 40 and "9"
     * as 14, while unparseable text gives 19; the setter stores whatever it is given, unclamped.
     */
    var fontSize: Float
        get() = backend.get(KEY_FONT)
            ?.toFloatOrNull()
            ?.coerceIn(MIN_FONT_SIZE, MAX_FONT_SIZE)
            ?: DEFAULT_FONT_SIZE
        set(value) = backend.put(KEY_FONT, value.toString())

    var alignCenter: Boolean
        get() = backend.get(KEY_ALIGN)?.toBooleanStrictOrNull() ?: false
        set(value) = backend.put(KEY_ALIGN, value.toString())

    /**
     * Zero, negative or non-numeric stored ids all read as null.
     */
    var lastHimnoId: Int?
        get() = backend.get(KEY_LAST_HIMNO)?.toIntOrNull()?.takeIf { it > 0 }
        set(value) = backend.put(KEY_LAST_HIMNO, value?.toString())

    var lastSaveDirectory: File?
        get() = backend.get(KEY_SAVE_DIR)?.let(::File)?.takeIf(File::isDirectory)
        set(value) {
            backend.put(KEY_SAVE_DIR, value?.absolutePath)
            flush()
        }

    var selectedPortadaId: String?
        get() = backend.get(KEY_PORTADA_ID)?.takeIf { it.isNotBlank() }
        set(value) = backend.put(KEY_PORTADA_ID, value?.trim()?.takeIf { it.isNotBlank() })

    var selectedPortadaThumbnail: String?
        get() = backend.get(KEY_PORTADA_THUMB)?.takeIf { it.isNotBlank() }
        set(value) = backend.put(KEY_PORTADA_THUMB, value?.trim()?.takeIf { it.isNotBlank() })

    var aspectRatio16x9: Boolean
        get() = backend.get(KEY_ASPECT_RATIO)?.toBooleanStrictOrNull() ?: false
        set(value) {
            backend.put(KEY_ASPECT_RATIO, value.toString())
            flush()
        }

    var includePortadaInProjection: Boolean
        get() = backend.get(KEY_INCLUDE_PORTADA)?.toBooleanStrictOrNull() ?: false
        set(value) = backend.put(KEY_INCLUDE_PORTADA, value.toString())

    fun flush() = backend.flush()

    companion object {
        // These bounds are applied only when fontSize is read.
        const val DEFAULT_FONT_SIZE = 19f
        const val MIN_FONT_SIZE = 14f
        const val MAX_FONT_SIZE = 40f

        private const val KEY_DARK = "darkMode"
        private const val KEY_FONT = "fontSize"
        private const val KEY_ALIGN = "alignCenter"
        private const val KEY_LAST_HIMNO = "lastHimnoId"
        private const val KEY_SAVE_DIR = "lastSaveDirectory"
        private const val KEY_PORTADA_ID = "selectedPortadaId"
        private const val KEY_PORTADA_THUMB = "selectedPortadaThumbnail"
        private const val KEY_ASPECT_RATIO = "aspectRatio16x9"
        private const val KEY_INCLUDE_PORTADA = "includePortadaInProjection"

        // Portable mode keeps preferences next to the app; otherwise the user registry is used.
        fun create(): DesktopPreferences =
            if (CelestePaths.isPortable) {
                // The legacy file sits in the same storage directory and is consulted only when
                // the properties file is missing or cannot be parsed.
                DesktopPreferences(
                    FilePrefsBackend(
                        file = File(CelestePaths.defaultStorageDir(), "preferencias.properties"),
                        legacyFile = File(CelestePaths.defaultStorageDir(), "preferencias.json")
                    )
                )
            } else {
                DesktopPreferences(RegistryPrefsBackend())
            }
    }
}
