package com.welrevio.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import com.welrevio.desktop.display.DisplayDevice
import java.awt.GraphicsEnvironment
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.WindowConstants

/**
 * Compose's Window, but the native window is created on the screen of [displayDevice]. Bounds alone
 * can't move a window to a separate X screen (such screens all start at 0,0): it has to be created
 * with that screen's GraphicsConfiguration. An unknown display falls back to the default screen.
 */
@Composable
internal fun ProjectionWindowOnDisplay(
    displayDevice: DisplayDevice,
    onCloseRequest: () -> Unit,
    state: WindowState,
    title: String,
    icon: Painter,
    undecorated: Boolean,
    alwaysOnTop: Boolean,
    onKeyEvent: (KeyEvent) -> Boolean,
    content: @Composable FrameWindowScope.() -> Unit
) {
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val currentOnCloseRequest by rememberUpdatedState(onCloseRequest)
    // Choosing another display makes a new window there.
    key(displayDevice.id) {
    Window(
        visible = true,
        onPreviewKeyEvent = { false },
        onKeyEvent = onKeyEvent,
        create = {
            val configuration = runCatching {
                GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
                    .firstOrNull { it.iDstring == displayDevice.id }?.defaultConfiguration
            }.getOrNull()
            ComposeWindow(configuration).apply {
                defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
                addWindowListener(object : WindowAdapter() {
                    override fun windowClosing(e: WindowEvent) = currentOnCloseRequest()
                })
                this.title = title
                iconImage = icon.toAwtImage(density, layoutDirection)
                isUndecorated = undecorated
                isAlwaysOnTop = alwaysOnTop
                bounds = displayDevice.bounds
                placement = state.placement
            }
        },
        dispose = ComposeWindow::dispose,
        content = content
    )
    }
}
