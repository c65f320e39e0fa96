/*
 * Turns an index into a key by passing both it and items[index] to key.
 */
package com.welrevio.desktop.ui

class ItemsIndexedKeyFunction(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
