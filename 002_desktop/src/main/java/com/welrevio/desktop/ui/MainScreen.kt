package com.welrevio.desktop.ui

import androidx.compose.runtime.Composable
import com.welrevio.desktop.viewmodel.DesktopViewModel

@Composable
fun MainScreen(viewModel: DesktopViewModel) {
    // placeholder: written by the main-screen work (issue 7)
}
