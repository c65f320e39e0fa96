/*
 * Provides a shared function object that returns null for any item passed in.
 */
package com.welrevio.desktop.ui

object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
