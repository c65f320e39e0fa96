package com.welrevio.desktop.ui

import androidx.compose.runtime.Composable
import com.welrevio.desktop.viewmodel.DesktopViewModel

@Composable
fun GeneradorLiturgicoView(viewModel: DesktopViewModel) {
    // placeholder: written by the Generador litúrgico work (issue 8)
}
