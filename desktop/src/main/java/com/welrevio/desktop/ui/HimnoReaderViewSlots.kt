/*
 * Holds the hymn reader's toolbar icons and button contents as reusable composable lambdas in one
 * object. The zoom icons read their tint from MaterialTheme during composition, so they follow the
 * active colour scheme. The two RowScope pieces place an icon, a 6 dp gap and a label inside a
 * row-scoped slot.
 */
package com.welrevio.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Suppress("ClassName", "RedundantVisibilityModifier", "UNUSED_PARAMETER")
object HimnoReaderViewSlots {
  /**
   * The description is null, so any accessible label must come from the control that hosts this
   * icon.
   */
  internal val zoomOutIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.ZoomOut, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  internal val zoomInIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.ZoomIn, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  internal val alCultoButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Al Culto", fontWeight = FontWeight.Medium)
  }

  /**
   * The 20 dp icon is larger than the 18 dp Al Culto icon, and the label is SemiBold rather than
   * Medium, which gives this button more visual weight.
   */
  internal val proyectarButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(Icons.Default.Fullscreen, contentDescription = null, modifier = Modifier.size(20.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Proyectar (F11)", fontWeight = FontWeight.SemiBold)
  }
}
