package com.welrevio.desktop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.LocalBar
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// Top-level helpers that map a special slide's icon key
// to its vector icon and its accent color, with a default for unknown keys.
fun getSpecialSlideIcon(iconKey: String): ImageVector = when (iconKey) {
    "santa_cena" -> Icons.Default.LocalBar // Cálice
    "ofrenda" -> Icons.Default.Payments // Bolsa de dinheiro
    "oracion" -> Icons.Default.VolunteerActivism // Mãos em oração
    "lectura" -> Icons.AutoMirrored.Filled.MenuBook // Livro aberto
    "estudio" -> Icons.Default.School // Chapéu de estudo (Professor)
    else -> Icons.Default.Slideshow // Fallback genérico
}

/**
 * Keys must match those in getSpecialSlideIcon exactly, case included, or they fall to the
 * default. The default reuses the "lectura" blue, so an unknown key shows the generic slideshow
 * icon in the book's color. The leading 0xFF in each ARGB value makes it fully opaque.
 */
fun getSpecialSlideAccentColor(iconKey: String): Color = when (iconKey) {
    "santa_cena" -> Color(0xFFF43F5E) // Rosa avermelhado
    "ofrenda" -> Color(0xFF10B981) // Verde Esmeralda
    "oracion" -> Color(0xFF818CF8) // Índigo claro
    "lectura" -> Color(0xFF38BDF8) // Azul celeste
    "estudio" -> Color(0xFFF59E0B) // Âmbar
    else -> Color(0xFF38BDF8) // Fallback: azul celeste
}
