package com.welrevio.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrevio.desktop.projection.ProjectionSlide

/**
 * Slide especial: icono, título, descripción y encargado opcional.
 */
@Composable
private fun SpecialSlidePlanoView(slide: ProjectionSlide.SpecialSlide, fontSizeScale: Float) {
    // Keyed on iconKey, so the colour lookup runs again only when the key changes. A new slide
    // with the same key reuses the cached value.
    val accentColor = remember(slide.iconKey) { getSpecialSlideAccentColor(slide.iconKey) }
    val icon = remember(slide.iconKey) { getSpecialSlideIcon(slide.iconKey) }

    // Every size except the border, letter spacing and width cap is multiplied by fontSizeScale.
    // At 1.5 the circle is 165dp, the icon 84dp and the title 66sp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 48.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Icon container
        Box(
            modifier = Modifier
                .size((110 * fontSizeScale).dp)
                .clip(CircleShape)
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            accentColor.copy(alpha = 0.28f),
                            accentColor.copy(alpha = 0.05f)
                        )
                    )
                )
                .border(
                    width = 2.dp,
                    color = accentColor.copy(alpha = 0.5f),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // No content description, because the title text below carries the meaning.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size((56 * fontSizeScale).dp),
                tint = accentColor
            )
        }

        Spacer(modifier = Modifier.height((28 * fontSizeScale).dp))

        Text(
            text = slide.slideTitle,
            color = Color.White,
            fontSize = (44 * fontSizeScale).sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            letterSpacing = 3.sp
        )

        Spacer(modifier = Modifier.height((12 * fontSizeScale).dp))

        // The 850dp cap does not scale with fontSizeScale, so larger text wraps onto more lines
        // instead of widening the block.
        Text(
            text = slide.slideDescription,
            color = Color.White.copy(alpha = 0.75f),
            fontSize = (20 * fontSizeScale).sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 850.dp)
        )

        // The spacer sits inside the let, so a slide with no encargado ends at the description
        // with no empty gap below it.
        slide.encargado?.let { encargado ->
            Spacer(modifier = Modifier.height((32 * fontSizeScale).dp))
            EncargadoPill(
                encargado = encargado,
                accentColor = accentColor,
                fontSizeScale = fontSizeScale,
                overImage = false
            )
        }
    }
}
