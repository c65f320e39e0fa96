package com.welrevio.desktop.ui

import com.welrevio.desktop.projection.ProjectionSlide

private class PresenterSlideContentTypeFunction(
    private val items: List<ProjectionSlide>,
) : Function1<Int, Any?> {
    // No content type is used; the item is only looked up.
    override fun invoke(index: Int): Any? {
        // Throws for an index outside items, the same as the key function.
        items[index]
        return null
    }
}
