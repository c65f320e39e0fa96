package com.welrevio.desktop.ui

/**
 * items[index] is still read, so an out-of-range index throws before null is returned.
 */
class ItemsIndexedContentTypeFunction(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Every item shares the default (null) content type.
    override fun invoke(index: Int): Any? = items[index].let { null }
}
