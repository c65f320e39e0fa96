package com.welrevio.desktop.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrevio.desktop.projection.ProjectionSlide

@Composable
private fun HimnoSlideView(slide: ProjectionSlide.HimnoSlide, fontSizeScale: Float, showMetadata: Boolean) {
    // Keyed on the raw text, so the per-line regex work reruns only when the slide text changes.
    val cleanText = remember(slide.texto) {
        val lines = slide.texto.lines().map { line ->
            if (line.matches(Regex("^\\d+[\\.\\-:\\s]+.*"))) {
                line.replaceFirst(Regex("^\\d+[\\.\\-:\\s]+"), "").trim()
            } else {
                line.trim()
            }
        }
        lines.joinToString("\n").trim()
    }

    // Blank lines count here. Empty text still gives one line, so it lands in the 46f tier.
    val maxLines = remember(cleanText) { cleanText.lines().size }
    // Newlines count toward this length, so longer verses drop a tier sooner.
    val charCount = cleanText.length

    // Base font size shrinks as the verse gets longer.
    val calculatedFontSize = remember(maxLines, charCount) {
        // Both limits must hold for a tier. Four lines with 150 characters fail the first tier on
        // length and get 40f.
        when {
            maxLines < 5 && charCount <= 120 -> 46f
            maxLines < 7 && charCount <= 200 -> 40f
            maxLines < 9 && charCount <= 300 -> 34f
            else -> 28f
        }
    }

    val finalFontSize = (calculatedFontSize * fontSizeScale).sp
    // Line height is 1.42 times the font size. At 40f and scale 1 this gives 56.8sp.
    val finalLineHeight = (calculatedFontSize * 1.42f * fontSizeScale).sp

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        // Header containing hymn name and strophe index
        if (showMetadata) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "${slide.himnoId}. ${slide.himnoNombre}",
                    color = Color(0xFF38BDF8),
                    fontSize = (20 * fontSizeScale).sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Estrofa ${slide.hojaIndex + 1} de ${slide.totalHojas}",
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = (15 * fontSizeScale).sp,
                    fontWeight = FontWeight.Medium
                )
            }
        } else {
            // Fills the header slot when metadata is hidden, so the verse box keeps a small top
            // margin.
            Spacer(modifier = Modifier.height(8.dp))
        }

        // Main verse lyrics
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = cleanText,
                color = Color.White,
                fontSize = finalFontSize,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = finalLineHeight,
                modifier = Modifier.widthIn(max = 1150.dp)
            )
        }

        // Footer: Conductor display
        if (showMetadata && slide.encargado != null) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White.copy(alpha = 0.12f))
                    .padding(horizontal = 14.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Filled.Person,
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
            // Same placeholder for the footer, used whenever no conductor is shown.
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}
