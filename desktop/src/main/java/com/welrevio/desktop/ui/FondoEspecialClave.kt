/*
 * Turns an index into a key by applying the key function to items[index].
 */
package com.welrevio.desktop.ui

private class FondoEspecialClave(
        private val key: (Any?) -> Any?,
        private val items: List<Any?>
    ) : (Int) -> Any? {
        override fun invoke(index: Int) = key(items[index])
    }
