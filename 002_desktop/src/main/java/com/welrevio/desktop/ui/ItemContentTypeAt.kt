package com.welrevio.desktop.ui

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws; the type comes only from that item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
