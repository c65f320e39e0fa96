/*
 * Renders one thumbnail card per list index, marks the card whose index equals currentIndex as
 * selected, and reports clicks through onSelectSlide with that index.
 */
package com.welrevio.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.welrevio.desktop.projection.ProjectionSlide

private class PresenterSlideItemContent(
    private val slides: List<ProjectionSlide>,
    private val currentIndex: Int,
    private val onSelectSlide: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val slide = slides[index]
        // The click lambda is remembered per callback and index, so recompositions reuse it until
        // either one changes.
        SlideThumbnailCard(
            slide = slide,
            index = index,
            isSelected = index == currentIndex,
            onClick = remember(onSelectSlide, index) { { onSelectSlide(index) } },
        )
    }
}
