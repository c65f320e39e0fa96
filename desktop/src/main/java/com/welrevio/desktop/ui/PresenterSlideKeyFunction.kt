/*
 * Produces each lazy-list item key by passing the index and its slide to the supplied key
 * function.
 */
package com.welrevio.desktop.ui

import com.welrevio.desktop.projection.ProjectionSlide

private class PresenterSlideKeyFunction(
    private val key: (Int, ProjectionSlide) -> Any,
    private val items: List<ProjectionSlide>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
