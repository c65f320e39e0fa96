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
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

import com.welrevio.desktop.display.DisplayDevice
import com.welrevio.desktop.projection.ProjectionSlide

@Composable
fun ProjectionExternalWindow(
    displayDevice: DisplayDevice,
    slide: ProjectionSlide?,
    isBlackout: Boolean,
    onNextSlide: () -> Unit,
    onPrevSlide: () -> Unit,
    onToggleBlackout: () -> Unit,
    onClose: () -> Unit
) {
    // Position and size come from the target display's bounds, so the fullscreen window opens on
    // that display and not on the primary one.
    val windowState = rememberWindowState(
        placement = WindowPlacement.Fullscreen,
        position = WindowPosition(
            x = displayDevice.bounds.x.dp,
            y = displayDevice.bounds.y.dp
        ),
        size = androidx.compose.ui.unit.DpSize(
            width = displayDevice.bounds.width.dp,
            height = displayDevice.bounds.height.dp
        )
    )
    val appIcon = painterResource("icon.png")

    Window(
        onCloseRequest = onClose,
        state = windowState,
        title = "Celeste - Proyección en Vivo",
        icon = appIcon,
        // Mantener la ventana completamente vacía de marcos y elementos decorativos
        undecorated = true,
        alwaysOnTop = false,
        onKeyEvent = { keyEvent ->
            if (keyEvent.type == androidx.compose.ui.input.key.KeyEventType.KeyDown) {
                // Only KeyDown acts, so each press fires once and the release does nothing.
                // Returning true consumes the key; false leaves it to other handlers.
                when (keyEvent.key) {
                    Key.DirectionRight, Key.Spacebar, Key.PageDown -> {
                        onNextSlide()
                        true
                    }
                    Key.DirectionLeft, Key.PageUp, Key.Backspace -> {
                        onPrevSlide()
                        true
                    }
                    Key.B, Key.Period -> {
                        onToggleBlackout()
                        true
                    }
                    // Escape goes through the same onClose as the window's own close request.
                    Key.Escape -> {
                        onClose()
                        true
                    }
                    else -> false
                }
            } else {
                false
            }
        }
    ) {
        // The window state is remembered once, so this effect reapplies the display's bounds
        // whenever displayDevice changes. Any exception is swallowed, leaving the earlier
        // placement.
        LaunchedEffect(displayDevice) {
            runCatching {
                // Ajustar los límites de la ventana AWT a los de la pantalla de destino
                window.setBounds(displayDevice.bounds)
            }
        }

        ProjectionSlideContent(
            slide,
            Modifier.fillMaxSize(),
            isBlackout,
            1f,
            true,
            false
        )
    }
}
