/*
 * Defines the Celeste palette as light and dark Material 3 color schemes plus matching extra
 * tokens, and installs both through CelesteDesktopTheme. The darkTheme flag picks one branch for
 * the CompositionLocal and for MaterialTheme, so the extra tokens and the Material scheme always
 * agree. Composables below read Material colors from MaterialTheme.colorScheme and the extra
 * tokens through CelesteTheme.colors.
 */
package com.welrevio.desktop.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The light scheme uses the Accessible shade as primary, the dark scheme uses the Light shade, and
 * both use CelesteBlue as secondary.
 */
val CelesteBlue = Color(0xFF0284C7)
val CelesteBlueLight = Color(0xFF38BDF8)
val CelesteBlueDark = Color(0xFF0F3A7A)
val CelesteBlueAccessible = Color(0xFF0369A1)

val LightBackground = Color(0xFFF8FAFC)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFF1F5F9)
val LightTextPrimary = Color(0xFF0F172A)
val LightTextSecondary = Color(0xFF475569)

/**
 * The dark background reuses the light text color (0xFF0F172A) and the dark text reuses the light
 * background, inverting the light pair.
 */
val DarkBackground = Color(0xFF0F172A)
val DarkSurface = Color(0xFF1E293B)
val DarkSurfaceVariant = Color(0xFF334155)
val DarkTextPrimary = Color(0xFFF8FAFC)
val DarkTextSecondary = Color(0xFF94A3B8)

private val LightExtra = CelesteExtraColors(
    gold = Color(0xFFB45309),
    goldContainer = Color(0xFFFEF3C7),
    success = Color(0xFF047857),
)

/**
 * goldContainer has alpha 0x33, about 20% opacity, so it tints the surface beneath instead of
 * painting a solid fill.
 */
private val DarkExtra = CelesteExtraColors(
    gold = Color(0xFFF59E0B),
    goldContainer = Color(0x33F59E0B),
    success = Color(0xFF10B981),
)

/** Defaults to the dark token set when no [CelesteDesktopTheme] is above. */
val LocalCelesteColors: ProvidableCompositionLocal<CelesteExtraColors> = staticCompositionLocalOf { DarkExtra }

@Composable
fun CelesteDesktopTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Because the local is static, changing darkTheme recomposes all of content rather than only
    // the readers.
    CompositionLocalProvider(LocalCelesteColors provides if (darkTheme) DarkExtra else LightExtra) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            content = content,
        )
    }
}

/**
 * celesteScrollbarStyle treats luminance below 0.5 as dark, and these near-white and near-black
 * backgrounds fall on opposite sides of that threshold.
 */
private val LightColors = lightColorScheme(
    primary = CelesteBlueAccessible,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE0F2FE),
    onPrimaryContainer = Color(0xFF075985),
    secondary = CelesteBlue,
    onSecondary = Color.White,
    background = LightBackground,
    onBackground = LightTextPrimary,
    surface = LightSurface,
    onSurface = LightTextPrimary,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = LightTextSecondary,
    outline = Color(0xFF94A3B8),
    outlineVariant = Color(0xFFE2E8F0),
)

private val DarkColors = darkColorScheme(
    primary = CelesteBlueLight,
    onPrimary = Color(0xFF0C243B),
    primaryContainer = Color(0xFF075985),
    onPrimaryContainer = Color(0xFFBAE6FD),
    secondary = CelesteBlue,
    onSecondary = Color.White,
    background = DarkBackground,
    onBackground = DarkTextPrimary,
    surface = DarkSurface,
    onSurface = DarkTextPrimary,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = DarkTextSecondary,
    outline = Color(0xFF64748B),
    outlineVariant = Color(0xFF334155),
)
