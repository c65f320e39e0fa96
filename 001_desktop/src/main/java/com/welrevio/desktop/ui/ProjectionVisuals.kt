package com.welrevio.desktop.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.LocalBar
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrevio.desktop.projection.ProjectionSlide

@Composable
fun ProjectionSlideContent(
    slide: ProjectionSlide?,
    modifier: Modifier = Modifier,
    isBlackout: Boolean = false,
    fontSizeScale: Float = 1f,
    showMetadata: Boolean = true,
    isOperatorPreview: Boolean = false
) {
    // The black background is drawn in every state, including blackout and the empty placeholder.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // Blackout is tested before slide, so the screen stays black even while a slide is loaded.
        if (isBlackout) {
            // En vista de operador, mostramos un label sutil indicando Blackout
            if (isOperatorPreview) {
                // The label appears only in the operator preview, so the projected output stays
                // plain black.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color.Red.copy(alpha = 0.2f))
                        .border(1.dp, Color.Red, RoundedCornerShape(6.dp))
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = "● BLACKOUT ACTIVO (PANTALLA APAGADA)",
                        color = Color.Red,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // En ambos casos, el fondo es completamente negro sin nada más
        } else if (slide == null) {
            // The placeholder follows fontSizeScale like the slide text does.
            Text(
                text = "Sin contenido para proyectar",
                color = Color.White.copy(alpha = 0.4f),
                fontSize = (16 * fontSizeScale).sp
            )
        } else {
            // A target equal to the current slide starts no transition. The when below has no else
            // branch, so each ProjectionSlide subtype needs its own case here.
            AnimatedContent(
                targetState = slide,
                modifier = Modifier.fillMaxSize(),
                transitionSpec = {
                    fadeIn() togetherWith fadeOut()
                }
            ) { currentSlide ->
                when (currentSlide) {
                    is ProjectionSlide.HimnoSlide -> {
                        HimnoSlideView(currentSlide, fontSizeScale, showMetadata)
                    }
                    is ProjectionSlide.SpecialSlide -> {
                        SpecialSlideView(currentSlide, fontSizeScale, showMetadata)
                    }
                }
            }
        }
    }
}

@Composable
private fun HimnoSlideView(slide: ProjectionSlide.HimnoSlide, fontSizeScale: Float, showMetadata: Boolean) {
    // Estandarización y limpieza de letras de himnos
    val cleanText = remember(slide.texto) {
        // Trimming each line drops indentation. The outer trim removes leading and trailing blank
        // lines, but blank lines inside the text stay.
        slide.texto
            .lines()
            .map { it.trim() }
            .joinToString("\n")
            .trim()
    }

    // lines() on an empty string still yields one element, so lineCount is never below 1. Blank
    // lines between stanzas count toward it.
    val lineCount = remember(cleanText) { cleanText.lines().size }
    // Newlines inside cleanText count toward the length too.
    val charCount = cleanText.length

    // Cálculo dinámico de tamaño de tipografía
    val baseFontSize = remember(lineCount, charCount) {
        when {
            // Thresholds are checked top-down and the first match wins, so either enough lines or
            // enough characters picks the smaller size. Example: 6 lines and 150 chars gives 40f,
            // and a scale of 1.25 turns that into 50sp.
            lineCount >= 9 || charCount > 300 -> 28f
            lineCount >= 7 || charCount > 200 -> 34f
            lineCount >= 5 || charCount > 120 -> 40f
            else -> 46f
        }
    }

    val calculatedFontSize = (baseFontSize * fontSizeScale).sp
    // Line height stays 1.42 times the font size under any scale. Example: 46f at scale 1 gives
    // about 65.3sp.
    val calculatedLineHeight = (baseFontSize * 1.42f * fontSizeScale).sp

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 40.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        // Cabecera informativa elegante (opcional)
        if (showMetadata) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "${slide.himnoId}. ${slide.himnoNombre}",
                    color = Color(0xFF38BDF8), // Celeste Brillante
                    fontSize = (20 * fontSizeScale).sp,
                    fontWeight = FontWeight.Bold
                )

                // hojaIndex is zero-based, so 1 is added for display. Example: index 0 of 3 reads
                // "Estrofa 1 de 3".
                Text(
                    text = "Estrofa ${slide.hojaIndex + 1} de ${slide.totalHojas}",
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = (15 * fontSizeScale).sp,
                    fontWeight = FontWeight.Medium
                )
            }
        } else {
            // The spacer keeps a small top gap when the header is hidden. The weighted body still
            // fills the remaining height.
            Spacer(modifier = Modifier.height(8.dp))
        }

        // Cuerpo estrófico, centrado y perfectamente alineado
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // The width cap keeps lines from stretching across very wide screens. The font still
            // follows the line and character thresholds.
            Text(
                text = cleanText,
                modifier = Modifier.widthIn(max = 1150.dp),
                color = Color.White,
                fontSize = calculatedFontSize,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = calculatedLineHeight
            )
        }

        // Pie de director (opcional)
        if (showMetadata && slide.encargado != null) {
            // The footer needs both showMetadata and a non-null encargado, otherwise the spacer
            // below takes its place.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White.copy(alpha = 0.12f))
                    .padding(horizontal = 14.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = null,
                    modifier = Modifier.size((14 * fontSizeScale).dp),
                    tint = Color(0xFF38BDF8)
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "Dirige: ${slide.encargado}",
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = (13 * fontSizeScale).sp,
                    fontWeight = FontWeight.Medium
                )
            }
        } else {
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

@Composable
private fun SpecialSlideView(slide: ProjectionSlide.SpecialSlide, fontSizeScale: Float, showMetadata: Boolean) {
    // Both lookups run again only when iconKey changes, not on every recomposition.
    val accentColor = remember(slide.iconKey) { getSpecialSlideAccentColor(slide.iconKey) }
    val icon = remember(slide.iconKey) { getSpecialSlideIcon(slide.iconKey) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 48.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // Hermosa insignia circular con ícono
        Box(
            modifier = Modifier
                .size((110 * fontSizeScale).dp)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        colors = listOf(accentColor.copy(alpha = 0.28f), accentColor.copy(alpha = 0.05f))
                    )
                )
                .border(2.dp, accentColor.copy(alpha = 0.5f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size((56 * fontSizeScale).dp),
                tint = accentColor
            )
        }

        // Gaps, badge and icon sizes scale with fontSizeScale. Borders, corner radii and padding
        // do not.
        Spacer(modifier = Modifier.height((28 * fontSizeScale).dp))

        // Título grande y espaciado
        Text(
            text = slide.slideTitle,
            color = Color.White,
            fontSize = (44 * fontSizeScale).sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 3.sp,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height((12 * fontSizeScale).dp))

        // Descripción detallada
        Text(
            text = slide.slideDescription,
            modifier = Modifier.widthIn(max = 850.dp),
            color = Color.White.copy(alpha = 0.75f),
            fontSize = (20 * fontSizeScale).sp,
            textAlign = TextAlign.Center
        )

        // Encargado de la liturgia
        if (slide.encargado != null) {
            // Unlike the hymn view, this footer ignores showMetadata and depends only on
            // encargado.
            Spacer(modifier = Modifier.height((32 * fontSizeScale).dp))
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(24.dp))
                    .background(accentColor.copy(alpha = 0.18f))
                    .border(1.dp, accentColor.copy(alpha = 0.4f), RoundedCornerShape(24.dp))
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = null,
                    modifier = Modifier.size((18 * fontSizeScale).dp),
                    tint = accentColor
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "Dirige: ${slide.encargado}",
                    color = Color.White,
                    fontSize = (16 * fontSizeScale).sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * Retorna el vector correspondiente al tipo de liturgia especial.
 */
fun getSpecialSlideIcon(iconKey: String): ImageVector {
    // Keys are exact, case-sensitive matches. Any other key falls back to the Slideshow icon, and
    // this list should stay in step with getSpecialSlideAccentColor.
    return when (iconKey) {
        "ofrenda" -> Icons.Default.Payments
        "estudio" -> Icons.Default.School
        "oracion" -> Icons.Default.VolunteerActivism
        "lectura" -> Icons.AutoMirrored.Filled.MenuBook
        "santa_cena" -> Icons.Default.LocalBar
        else -> Icons.Default.Slideshow
    }
}

/**
 * Retorna el color principal y distintivo de cada sección de la liturgia.
 */
fun getSpecialSlideAccentColor(iconKey: String): Color {
    // An unknown key falls back to the same celeste used for "lectura", so the two cannot be told
    // apart by colour.
    return when (iconKey) {
        "ofrenda" -> Color(0xFF10B981) // Verde esmeralda
        "estudio" -> Color(0xFFF59E0B) // Amarillo dorado cálido
        "oracion" -> Color(0xFF818CF8) // Índigo suave
        "lectura" -> Color(0xFF38BDF8) // Celeste estelar
        "santa_cena" -> Color(0xFFF43F5E) // Rosa rojizo
        else -> Color(0xFF38BDF8)
    }
}
