package com.welrevio.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Pill-shaped row that shows who is in charge ("Dirige: ..."), with a person icon.
@Composable
private fun EncargadoPill(
    encargado: String,
    accentColor: Color,
    fontSizeScale: Float,
    overImage: Boolean,
    modifier: Modifier = Modifier
) {
    // Over an image the pill uses a near-opaque black fill and white border so the white text
    // stays readable; otherwise it uses a light accent tint. Clip and border share the 24dp shape
    // so the border follows the rounded edge.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .background(if (overImage) Color.Black.copy(alpha = 0.76f) else accentColor.copy(alpha = 0.18f))
            .border(
                width = 1.dp,
                color = if (overImage) Color.White.copy(alpha = 0.30f) else accentColor.copy(alpha = 0.40f),
                shape = RoundedCornerShape(24.dp)
            )
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon and text both scale with fontSizeScale, so 1.5 gives a 27dp icon beside 24sp text;
        // padding and spacer stay fixed.
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = null,
            modifier = Modifier.size((18 * fontSizeScale).dp),
            tint = accentColor
        )
        Spacer(modifier = Modifier.width(8.dp))
        // Text is always white, whichever background is used.
        Text(
            text = "Dirige: $encargado",
            color = Color.White,
            fontSize = (16 * fontSizeScale).sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
