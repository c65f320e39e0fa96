package com.welrevio.desktop.ui

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws; the key comes only from that item.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
