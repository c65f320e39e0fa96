package com.welrevio.desktop.theme

import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp

/** Themed vertical scrollbar style for desktop lists. */
@Composable
fun celesteScrollbarStyle(): ScrollbarStyle {
    val scheme = MaterialTheme.colorScheme
    // Dark mode is inferred from the background's luminance (0 to 1), so this works under any
    // scheme. The Celeste dark background is near 0.01 and the light one is near 1.
    val isDark = scheme.background.luminance() < 0.5f
    return ScrollbarStyle(
        minimalHeight = 40.dp,
        thickness = 10.dp,
        shape = RoundedCornerShape(5.dp),
        hoverDurationMillis = 120,
        unhoverColor = scheme.onSurfaceVariant.copy(alpha = if (isDark) 0.55f else 0.40f),
        hoverColor = scheme.primary.copy(alpha = 0.85f),
    )
}

/**
 * Provides [celesteScrollbarStyle] as [LocalScrollbarStyle] to [content], so any
 * `VerticalScrollbar` inside gets the project's themed desktop scrollbar look.
 */
@Composable
fun CelesteScrollbarScope(content: @Composable () -> Unit) {
    // Must run under MaterialTheme, since the style reads that theme's color scheme.
    CompositionLocalProvider(LocalScrollbarStyle provides celesteScrollbarStyle()) { content() }
}
