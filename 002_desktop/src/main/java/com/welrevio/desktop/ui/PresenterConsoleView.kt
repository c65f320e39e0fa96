package com.welrevio.desktop.ui

import androidx.compose.runtime.Composable
import com.welrevio.desktop.viewmodel.DesktopViewModel

@Composable
fun PresenterConsoleView(viewModel: DesktopViewModel) {
    // placeholder: written by the projection work (issue 9)
}
