/*
 * A key function that returns null for every item it receives.
 */
package com.welrevio.desktop.ui

object ItemKeyNull : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
