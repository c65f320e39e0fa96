package com.welrevio.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Welcome screen with a circular emblem icon, a heading and a subtitle,
// scaled by a font size factor.
@Composable
private fun PortadaPlanoView(fontSizeScale: Float) {
    val accent = Color(0xFF38BDF8)
    val gold = Color(0xFFF59E0B)
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Clip comes before background so the radial gradient fills only the circle. The border
        // takes the same CircleShape so its outline follows the clipped edge.
        Box(
            modifier = Modifier
                .size((104 * fontSizeScale).dp)
                .clip(CircleShape)
                .background(Brush.radialGradient(listOf(accent.copy(alpha = 0.25f), accent.copy(alpha = 0.04f))))
                .border(2.dp, accent.copy(alpha = 0.45f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // A null contentDescription leaves the icon out of accessibility services, since the
            // heading beside it carries the text.
            Icon(Icons.Default.Slideshow, contentDescription = null,
                modifier = Modifier.size((50 * fontSizeScale).dp), tint = accent)
        }
        // Every size here scales by fontSizeScale. At 1.5 the emblem is 156dp, the icon 75dp and
        // the heading 75sp. The letter spacing, border and outer padding keep their fixed values.
        Spacer(Modifier.height((28 * fontSizeScale).dp))
        Text(
            "BIENVENIDOS", color = gold, fontSize = (50 * fontSizeScale).sp,
            fontWeight = FontWeight.Black, letterSpacing = 5.sp, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height((12 * fontSizeScale).dp))
        Text(
            "Iglesia de Cristo", color = Color.White.copy(alpha = 0.9f),
            fontSize = (26 * fontSizeScale).sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
    }
}
