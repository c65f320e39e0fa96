package com.welrevio.desktop.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Celeste-only tokens that don't map 1:1 to [androidx.compose.material3.ColorScheme]. */
@Immutable
data class CelesteExtraColors(
    val gold: Color,
    val goldContainer: Color,
    val success: Color,
)
