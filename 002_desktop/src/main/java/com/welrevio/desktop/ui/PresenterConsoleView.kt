package com.welrevio.desktop.ui

import androidx.compose.runtime.Composable
import com.welrevio.desktop.projection.ProjectionSlide
import com.welrevio.desktop.viewmodel.DesktopViewModel

@Composable
fun PresenterConsoleView(viewModel: DesktopViewModel) {
    // placeholder: written by the projection work (issue 9)
}

// placeholder until issue 9 lands
@Composable
fun SlideThumbnailCard(slide: ProjectionSlide, index: Int, isSelected: Boolean, onClick: () -> Unit) {
}
