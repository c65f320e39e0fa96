package com.welrevio.desktop.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** Access the active token set from a composable. */
object CelesteTheme {
    /**
     * Outside CelesteDesktopTheme this yields the dark token set.
     */
    val colors: CelesteExtraColors
        @Composable
        @ReadOnlyComposable
        get() = LocalCelesteColors.current
}
