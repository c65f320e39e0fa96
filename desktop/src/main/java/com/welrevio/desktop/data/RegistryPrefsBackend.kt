/*
 * Stores each setting directly in the java.util.prefs user node that FilePrefsBackend also seeds
 * from; any errors from flush are discarded.
 */
package com.welrevio.desktop.data

import java.util.prefs.Preferences

internal class RegistryPrefsBackend(
    private val node: Preferences = Preferences.userRoot().node("com/welrevio/desktop")
) : PrefsBackend {
    override fun get(key: String): String? = node.get(key, null)

    override fun put(key: String, value: String?) {
        if (value == null) node.remove(key) else node.put(key, value)
    }

    override fun flush() {
        runCatching { node.flush() }
    }
}
