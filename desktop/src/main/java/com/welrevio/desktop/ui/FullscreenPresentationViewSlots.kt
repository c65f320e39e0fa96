/*
 * Holds the fullscreen presentation's fixed icons and labels as composable lambdas in one object,
 * so callers pass the same instances as slot content. The receivers limit where each can run:
 * RowScope pieces go in a row-scoped slot such as button content, and the key hint needs an
 * AnimatedVisibilityScope.
 */
package com.welrevio.desktop.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("ClassName", "RedundantVisibilityModifier", "UNUSED_PARAMETER")
object FullscreenPresentationViewSlots {
  /**
   * The icon has a null description because the text beside it names the action, and the 6 dp
   * spacer separates the two inside the row.
   */
  internal val consolaButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(Icons.Default.DesktopWindows, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Consola de Operador", fontSize = 12.sp)
  }

  /**
   * This icon has no text beside it, so its content description is the only accessible name for
   * the close action.
   */
  internal val closeIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Close, contentDescription = "Salir de pantalla completa (ESC)", tint = Color.White)
  }

  internal val previousSlideIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Diapositiva anterior", tint = Color.White, modifier = Modifier.size(32.dp))
  }

  internal val nextSlideIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Diapositiva siguiente", tint = Color.White, modifier = Modifier.size(32.dp))
  }

  /**
   * The parts of the text are all constant literals, so they join into one fixed string. Alpha
   * 0.55 dims the white text so the hint reads as secondary.
   */
  internal val keyHint: @Composable AnimatedVisibilityScope.() -> Unit = @Composable {
    Text(
        text = "[ Flechas ← / →  o  Espacio / ReP" + "\u00E1g / Av" + "P\u00E1g ] Cambiar diapositiva   •   [ B ] Blackout   •   [ ESC ] Salir",
        color = Color.White.copy(alpha = 0.55f), fontSize = 13.sp
    )
  }
}
