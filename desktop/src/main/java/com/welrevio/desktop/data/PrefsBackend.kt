/*
 * A string key-value store in which a null put removes the key.
 */
package com.welrevio.desktop.data

internal interface PrefsBackend {
    fun get(key: String): String?
    fun put(key: String, value: String?)
    fun flush()
}
