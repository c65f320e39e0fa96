/*
 * Turns an index into a content type by applying contentType to items[index].
 */
package com.welrevio.desktop.ui

private class FondoEspecialTipo(
        private val contentType: (Any?) -> Any?,
        private val items: List<Any?>
    ) : (Int) -> Any? {
        override fun invoke(index: Int) = contentType(items[index])
    }
