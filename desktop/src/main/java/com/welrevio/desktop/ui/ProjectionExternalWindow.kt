package com.welrevio.desktop.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

import com.welrevio.desktop.display.DisplayDevice
import com.welrevio.desktop.projection.ProjectionSlide

/**
 * Shows one slide fullscreen on the given display; navigation, blackout and close are reported
 * only through the callbacks.
 */
@Composable
fun ProjectionExternalWindow(
    displayDevice: DisplayDevice,
    slide: ProjectionSlide?,
    isBlackout: Boolean,
    loadImageBytes: (suspend (String) -> ByteArray?)? = { null },
    onNextSlide: () -> Unit,
    onPrevSlide: () -> Unit,
    onToggleBlackout: () -> Unit,
    onClose: () -> Unit
) {
    // Starts fullscreen with position and size taken from the display's bounds, each value read as
    // dp, so the window opens on that display.
    val windowState = rememberWindowState(
        placement = WindowPlacement.Fullscreen,
        position = WindowPosition(
            displayDevice.bounds.x.dp,
            displayDevice.bounds.y.dp
        ),
        size = DpSize(
            displayDevice.bounds.width.dp,
            displayDevice.bounds.height.dp
        )
    )

    ProjectionWindowOnDisplay(
        displayDevice,
        onCloseRequest = onClose,
        state = windowState,
        title = "Celeste - Proyección en Vivo",
        icon = painterResource("icon.png"),
        // Mantener la ventana completamente vacía de marcos y elementos decorativos
        undecorated = true,
        alwaysOnTop = false,
        onKeyEvent = { event ->
            if (event.type == KeyEventType.KeyDown) {
                // Each handled key returns true so the event is consumed; other keys and all
                // non-KeyDown events return false and pass on.
                // Only KeyDown acts, so each press fires once and the release does nothing.
                // Returning true consumes the key; false leaves it to other handlers.
                when (event.key) {
                    Key.DirectionRight, Key.Spacebar, Key.PageDown -> { onNextSlide(); true }
                    Key.DirectionLeft, Key.Backspace, Key.PageUp -> { onPrevSlide(); true }
                    Key.Period, Key.B -> { onToggleBlackout(); true }
                    // Escape goes through the same onClose as the window's close request.
                    Key.Escape -> { onClose(); true }
                    else -> false
                }
            } else false
        }
    ) {
        // Apply the display's bounds to the native window; failures are ignored
        // The window state is remembered once, so this effect reapplies the display's bounds
        // whenever displayDevice changes. Any exception is swallowed, leaving the earlier
        // placement.
        LaunchedEffect(displayDevice) {
            runCatching {
                // Ajustar los límites de la ventana AWT a los de la pantalla de destino
                window.bounds = displayDevice.bounds
            }
        }

        ProjectionSlideContent(
            slide = slide,
            modifier = Modifier.fillMaxSize(),
            isBlackout = isBlackout,
            fontSizeScale = 1f,
            showMetadata = true,
            isOperatorPreview = false,
            loadImageBytes = loadImageBytes ?: { null }
        )
    }
}
