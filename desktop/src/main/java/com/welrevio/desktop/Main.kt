package com.welrevio.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import com.welrevio.core.storage.CelestePaths
import com.welrevio.core.storage.InstanceLockResult
import com.welrevio.core.storage.SingleInstanceLock
import com.welrevio.desktop.theme.CelesteDesktopTheme
import com.welrevio.desktop.theme.CelesteScrollbarScope
import com.welrevio.desktop.ui.MainScreen
import com.welrevio.desktop.ui.ProjectionExternalWindow
import com.welrevio.desktop.viewmodel.DesktopNavTab
import com.welrevio.desktop.viewmodel.DesktopViewModel

import java.awt.Dimension

import javax.swing.JOptionPane
import javax.swing.UIManager

/**
 * Punto de entrada (Entry Point) principal de la aplicación Celeste-Desktop.
 * Inicializa el contenedor de ventanas de Compose y vincula los atajos de teclado
 * maestros para el control absoluto desde el teclado.
 * Migration runs before the lock is taken, so it happens even when another instance is already
 * running.
 */
fun main() {
    val storageDir = CelestePaths.defaultStorageDir()
    CelestePaths.migrateLegacyDataIfEmpty(storageDir)

    // The lock lives in the storage directory, so two copies pointing at different data folders do
    // not block each other.
    val instanceLock = SingleInstanceLock.acquire(storageDir)
    when (instanceLock) {
        is InstanceLockResult.Acquired -> { /* Continuar abajo */ }
        InstanceLockResult.AlreadyRunning -> {
            // La aplicación ya se está ejecutando. Notificamos al usuario mediante Swing y salimos limpiamente.
            runCatching {
                // Uses the system look and feel so the Swing dialog matches the OS; if that fails,
                // the dialog still shows with the default look.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
            }
            JOptionPane.showMessageDialog(
                null,
                "Celeste - Himnario Digital ya se encuentra abierto en este equipo.",
                "Celeste en ejecución",
                JOptionPane.INFORMATION_MESSAGE
            )
            // Returns before the shutdown hook and the Compose application are set up, so this
            // process never opens a window.
            return
        }
        is InstanceLockResult.StorageError -> {
            runCatching {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
            }
            val mensaje = buildString {
                append("No se pudo escribir en la carpeta de datos de Celeste:\n")
                append(instanceLock.directory.absolutePath)
                append("\n\n")
                // An exception message can be null; the exception's class name is shown in its
                // place.
                append("Detalle: ${instanceLock.cause.message ?: instanceLock.cause::class.simpleName}\n")
                append("Si usas la versión portable, colócala en una carpeta con permisos de escritura (por ejemplo Documentos o Escritorio).")
            }
            JOptionPane.showMessageDialog(
                null,
                mensaje,
                "Error de permisos o almacenamiento",
                JOptionPane.ERROR_MESSAGE
            )
            return
        }
    }

    // Releases the lock when the JVM ends without going through onClose. After a normal close,
    // close() runs a second time here, and runCatching absorbs any error from that repeat.
    // Garantizamos la liberación correcta del cerrojo en el sistema de archivos al cerrar la JVM.
    Runtime.getRuntime().addShutdownHook(
        Thread {
            runCatching { instanceLock.close() }
        }
    )

    application {
        // Instancia del ViewModel desktop que es compartida y recordada durante el ciclo de vida de la aplicación
        val viewModel = remember { DesktopViewModel() }

        // --- COLLECT STATES FOR GLOBAL HANDLING ---
        val isFullscreen by viewModel.isFullscreen.collectAsState()
        val isDarkMode by viewModel.isDarkMode.collectAsState()
        val isPresenterModeActive by viewModel.isPresenterModeActive.collectAsState()
        val isExternalWindowActive by viewModel.isExternalWindowActive.collectAsState()
        val selectedDisplay by viewModel.selectedDisplay.collectAsState()

        // Estados de Proyección
        val projectionSlides by viewModel.projectionSlides.collectAsState()
        val currentSlideIndex by viewModel.currentSlideIndex.collectAsState()
        val isBlackout by viewModel.isBlackout.collectAsState()

        // An empty slide list or a stale index yields no slide instead of an out-of-bounds
        // exception.
        val activeSlide = if (currentSlideIndex in projectionSlides.indices) projectionSlides[currentSlideIndex] else null
        // Presenter mode and fullscreen both count as projecting; this gates the navigation keys
        // below.
        val isProjecting = isPresenterModeActive || isFullscreen

        // --- EXTERNAL SECONDARY SCREEN PROJECTOR WINDOW ---
        if (isExternalWindowActive && selectedDisplay != null) {
            // The delegated property cannot be smart-cast, so the null check above is repeated
            // with !!.
            ProjectionExternalWindow(
                displayDevice = selectedDisplay!!,
                slide = activeSlide,
                isBlackout = isBlackout,
                loadImageBytes = { url -> viewModel.descargarThumbnail(url) },
                onNextSlide = { viewModel.nextSlide() },
                onPrevSlide = { viewModel.prevSlide() },
                onToggleBlackout = { viewModel.toggleBlackout() },
                onClose = { viewModel.stopProjection() }
            )
        }

        // ── Ventana Principal de la Aplicación ──────────────────────────────────
        val windowState = rememberWindowState(width = 1240.dp, height = 800.dp)

        // Coordinate window placement with isFullscreen state
        LaunchedEffect(isFullscreen) {
            // The flag drives the placement one way; the next effect handles the reverse
            // direction.
            windowState.placement = if (isFullscreen) WindowPlacement.Fullscreen else WindowPlacement.Floating
        }

        // Leaving fullscreen through the window itself also clears the fullscreen flag
        // This is the reverse of the effect above. When the window leaves fullscreen by other
        // means, the view model is told, so the first effect does not force fullscreen back.
        LaunchedEffect(windowState.placement) {
            // Catches placement changes made outside the flag, such as the OS leaving fullscreen,
            // so the flag does not stay true.
            // isFullscreen is read when the effect starts, so only a drop out of fullscreen while
            // the view model still says fullscreen triggers exitFullscreen.
            if (windowState.placement != WindowPlacement.Fullscreen && isFullscreen) {
                viewModel.exitFullscreen()
            }
        }

        val appIcon = painterResource("icon.png")

        // Kept stable across recompositions so Window does not get a new close handler each time.
        // The lock is released here before exitApplication, and the shutdown hook repeats this
        // harmlessly.
        val onClose = remember(viewModel, this, instanceLock) {
            {
                // Notificamos el cierre al ViewModel antes de cerrar la app completamente
                viewModel.onClose()
                // Garantizamos la liberación correcta del cerrojo (FileLock) de instancia única en el sistema de archivos.
                runCatching { instanceLock.close() }
                exitApplication()
            }
        }

        // Keyed on isProjecting and projectionSlides so the handler never reads stale values of
        // them; for example, End would otherwise jump to an old last index.
        val onKeyEvent = remember(viewModel, isProjecting, projectionSlides) {
            { event: KeyEvent ->
                var handled = false
                if (event.type == KeyEventType.KeyDown) {
                    // The first matching branch wins. Escape, Ctrl+F and the navigation keys
                    // depend on isProjecting, so changing the branch order changes which action a
                    // key triggers.
                    // Branches are tried in order. F11, F5, F1 and Escape always win. The
                    // projection keys come next and ignore Ctrl, so Ctrl+B toggles blackout while
                    // projecting.
                    when {
                        // ── Atajos Globales ───────────────────────────────────────
                        event.key == Key.F11 -> {
                            viewModel.toggleFullscreen()
                            handled = true
                        }
                        event.key == Key.F5 -> {
                            viewModel.startCultoProjection()
                            handled = true
                        }
                        event.key == Key.F1 -> {
                            viewModel.openShortcutsDialog()
                            handled = true
                        }
                        // ── Escape (Salida de Proyección) ──
                        event.key == Key.Escape && isProjecting -> {
                            viewModel.stopProjection()
                            handled = true
                        }
                        // PRESENTER NAVIGATION while projecting
                        isProjecting && (event.key == Key.B || event.key == Key.Period) -> {
                            viewModel.toggleBlackout()
                            handled = true
                        }
                        isProjecting && (event.key == Key.DirectionRight || event.key == Key.Spacebar || event.key == Key.PageDown) -> {
                            viewModel.nextSlide()
                            handled = true
                        }
                        isProjecting && (event.key == Key.DirectionLeft || event.key == Key.PageUp || event.key == Key.Backspace) -> {
                            viewModel.prevSlide()
                            handled = true
                        }
                        isProjecting && event.key == Key.MoveHome -> {
                            viewModel.setSlideIndex(0)
                            handled = true
                        }
                        isProjecting && event.key == Key.MoveEnd -> {
                            // With no slides this gives 0 rather than -1.
                            viewModel.setSlideIndex(Math.max(0, projectionSlides.size - 1))
                            handled = true
                        }
                        // --- ADVANCED KEYBOARD SHORTCUTS ---
                        event.isCtrlPressed && (event.key == Key.Plus || event.key == Key.Equals || event.key == Key.NumPadAdd) -> {
                            viewModel.zoomIn()
                            handled = true
                        }
                        event.isCtrlPressed && (event.key == Key.Minus || event.key == Key.NumPadSubtract) -> {
                            viewModel.zoomOut()
                            handled = true
                        }
                        event.isCtrlPressed && (event.key == Key.Zero || event.key == Key.NumPad0) -> {
                            viewModel.resetZoom()
                            handled = true
                        }
                        event.isCtrlPressed && (event.key == Key.One || event.key == Key.NumPad1) -> {
                            viewModel.selectTab(DesktopNavTab.HIMNARIO)
                            handled = true
                        }
                        event.isCtrlPressed && (event.key == Key.Two || event.key == Key.NumPad2) -> {
                            viewModel.selectTab(DesktopNavTab.GENERADOR_LITURGICO)
                            handled = true
                        }
                        event.isCtrlPressed && event.key == Key.F && !isProjecting -> {
                            viewModel.requestSearchFocus()
                            handled = true
                        }
                        event.isCtrlPressed && event.key == Key.D -> {
                            viewModel.toggleFavoritoCurrentHimno()
                            handled = true
                        }
                        event.isCtrlPressed && (event.key == Key.Enter || event.key == Key.NumPadEnter) -> {
                            viewModel.agregarCurrentHimnoAListaCulto()
                            handled = true
                        }
                    }
                }
                // Returning false lets the key reach the focused component, for example normal
                // typing in text fields.
                handled
            }
        }

        // The window keeps the first key handler it is given, so it calls through to the newest one
        // (otherwise the projection keys would never see isProjecting become true).
        val currentOnKeyEvent by rememberUpdatedState(onKeyEvent)

        Window(
            onCloseRequest = onClose,
            state = windowState,
            title = "Celeste - Himnario Digital (Iglesia de Cristo)",
            icon = appIcon,
            onKeyEvent = { event -> currentOnKeyEvent(event) }
        ) {
            // Establecer tamaño mínimo de la ventana
            window.minimumSize = Dimension(980, 600)
            
            CelesteDesktopTheme(darkTheme = isDarkMode) {
                CelesteScrollbarScope {
                    MainScreen(viewModel = viewModel)
                }
            }
        }
    }
}
