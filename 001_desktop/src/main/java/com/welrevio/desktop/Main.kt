package com.welrevio.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window

import com.welrevio.core.storage.CelestePaths
import com.welrevio.desktop.theme.CelesteDesktopTheme
import com.welrevio.desktop.theme.CelesteScrollbarScope
import com.welrevio.desktop.ui.MainScreen
import com.welrevio.desktop.ui.ProjectionExternalWindow
import com.welrevio.desktop.viewmodel.DesktopNavTab
import com.welrevio.desktop.viewmodel.DesktopViewModel

import java.awt.Dimension
import java.io.File
import java.io.RandomAccessFile

import javax.swing.JOptionPane
import javax.swing.UIManager

/**
 * Punto de entrada (Entry Point) principal de la aplicación Celeste-Desktop.
 * Inicializa el contenedor de ventanas de Compose y vincula los atajos de teclado
 * maestros para el control absoluto desde el teclado.
 */
fun main() {
    val storageDir = CelestePaths.defaultStorageDir()
    CelestePaths.migrateLegacyDataIfEmpty(storageDir)
    // The directory must exist before the lock file is opened in "rw" mode, or RandomAccessFile
    // fails and the app exits as if already running.
    storageDir.mkdirs()

    val lockFile = File(storageDir, ".celeste_instance.lock")

    // ── Guardado de instancia única (Single Instance Lock) ────────────────────
    val lockChannelRef = runCatching { RandomAccessFile(lockFile, "rw") }.getOrNull()
    // tryLock returns null when another process holds the lock. It throws if this JVM already
    // holds it, and runCatching turns that into null, so both cases read as "already running".
    val instanceLockRef = lockChannelRef?.channel?.let { runCatching { it.tryLock() }.getOrNull() }

    // This is also null when the lock file could not be opened, so an unwritable storage directory
    // is reported as a second instance.
    if (instanceLockRef == null) {
        // La aplicación ya se está ejecutando. Notificamos al usuario mediante Swing y salimos limpiamente.
        runCatching { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()) }
        JOptionPane.showMessageDialog(null, "Celeste - Himnario Digital ya se encuentra abierto en este equipo.", "Celeste en ejecución", JOptionPane.INFORMATION_MESSAGE)
        // Closes the handle opened above, even though no lock was obtained.
        runCatching { lockChannelRef?.close() }
        return
    }

    // Garantizamos la liberación correcta del cerrojo en el sistema de archivos al cerrar la JVM.
    Runtime.getRuntime().addShutdownHook(Thread {
        // onCloseRequest may have released and closed these already. The repeat then throws, and
        // runCatching swallows it.
        runCatching {
            instanceLockRef.release()
            lockChannelRef?.close()
        }
    })

    application {
        // Instancia del ViewModel desktop que es compartida y recordada durante el ciclo de vida de la aplicación
        val viewModel = remember { DesktopViewModel() }

        val isFullscreen by viewModel.isFullscreen.collectAsState()
        val isDarkMode by viewModel.isDarkMode.collectAsState()

        // Estados de Proyección
        val isPresenterModeActive by viewModel.isPresenterModeActive.collectAsState()
        val isExternalWindowActive by viewModel.isExternalWindowActive.collectAsState()
        val selectedDisplay by viewModel.selectedDisplay.collectAsState()
        val projectionSlides by viewModel.projectionSlides.collectAsState()
        val currentSlideIndex by viewModel.currentSlideIndex.collectAsState()
        val isBlackout by viewModel.isBlackout.collectAsState()

        // getOrNull yields null for an empty list or an out-of-range index instead of throwing.
        val currentSlide = projectionSlides.getOrNull(currentSlideIndex)
        // Slide navigation keys apply in presenter mode and in main-window fullscreen alike.
        val isProjecting = isPresenterModeActive || isFullscreen

        // ── Ventana de Proyección en Monitor Secundario ────────────────────────
        if (isExternalWindowActive && selectedDisplay != null) {
            // The delegated property cannot be smart-cast, so the null check above is repeated
            // with !!.
            ProjectionExternalWindow(
                displayDevice = selectedDisplay!!,
                currentSlide = currentSlide,
                isBlackout = isBlackout,
                onNext = { viewModel.nextSlide() },
                onPrev = { viewModel.prevSlide() },
                onToggleBlackout = { viewModel.toggleBlackout() },
                onClose = { viewModel.stopProjection() }
            )
        }

        // ── Ventana Principal de la Aplicación ──────────────────────────────────
        val windowState = rememberWindowState(
            width = 1240.dp,
            height = 800.dp
        )

        // Sincronizar el placement nativo de la ventana con el estado de nuestro ViewModel de forma reactiva
        LaunchedEffect(isFullscreen) {
            windowState.placement = if (isFullscreen) WindowPlacement.Fullscreen else WindowPlacement.Floating
        }
        
        // Sincronizar el estado de nuestro ViewModel con el placement nativo de la ventana
        val currentPlacement = windowState.placement
        // This is the reverse of the effect above. When the window leaves fullscreen by other
        // means, the view model is told, so the first effect does not force fullscreen back.
        LaunchedEffect(currentPlacement) {
            // isFullscreen is read when the effect starts, so only a drop out of fullscreen while
            // the view model still says fullscreen triggers exitFullscreen.
            if (windowState.placement != WindowPlacement.Fullscreen && isFullscreen) {
                viewModel.exitFullscreen()
            }
        }

        val appIcon = painterResource("icon.png")

        // The lock is released here before exitApplication, and the shutdown hook repeats this
        // harmlessly.
        Window(
            onCloseRequest = {
                // Notificamos el cierre al ViewModel antes de cerrar la app completamente
                viewModel.onClose()
                // Garantizamos la liberación correcta del cerrojo (FileLock) de instancia única en el sistema de archivos.
                runCatching { instanceLockRef.release(); lockChannelRef?.close() }
                exitApplication()
            },
            state = windowState,
            title = "Celeste - Himnario Digital (Iglesia de Cristo)",
            icon = appIcon,
            onKeyEvent = { event ->
                if (event.type == KeyEventType.KeyDown) {
                    // Branches are tried in order. F11, F5, F1 and Escape always win. The
                    // projection keys come next and ignore Ctrl, so Ctrl+B toggles blackout while
                    // projecting.
                    when {
                        // ── Atajos Globales ───────────────────────────────────────
                        event.key == Key.F11 -> {
                            viewModel.toggleFullscreen()
                            true
                        }
                        event.key == Key.F5 -> {
                            viewModel.startCultoProjection()
                            true
                        }
                        event.key == Key.F1 -> {
                            viewModel.openShortcutsDialog()
                            true
                        }
                        // ── Escape (Salida de Proyección) ──
                        event.key == Key.Escape -> {
                            // Returning false leaves Escape unconsumed when nothing is being
                            // projected.
                            if (isProjecting) {
                                viewModel.stopProjection()
                                true
                            } else false
                        }
                        // ── Navegación de Proyección (Presenter/Pantalla Completa) ──
                        isProjecting && (event.key == Key.B || event.key == Key.Period) -> {
                            viewModel.toggleBlackout()
                            true
                        }
                        isProjecting && (event.key == Key.DirectionRight || event.key == Key.Spacebar || event.key == Key.PageDown) -> {
                            viewModel.nextSlide()
                            true
                        }
                        isProjecting && (event.key == Key.DirectionLeft || event.key == Key.PageUp || event.key == Key.Backspace) -> {
                            viewModel.prevSlide()
                            true
                        }
                        isProjecting && event.key == Key.MoveHome -> {
                            viewModel.setSlideIndex(0)
                            true
                        }
                        isProjecting && event.key == Key.MoveEnd -> {
                            // maxOf keeps the index at 0 for an empty list. With 12 slides this
                            // jumps to 11.
                            viewModel.setSlideIndex(maxOf(0, projectionSlides.size - 1))
                            true
                        }
                        // ── Atajos Generales Ctrl (Zoom / Pestañas) ───────────────
                        (event.isCtrlPressed && (event.key == Key.Plus || event.key == Key.Equals || event.key == Key.NumPadAdd)) -> {
                            viewModel.zoomIn()
                            true
                        }
                        (event.isCtrlPressed && (event.key == Key.Minus || event.key == Key.NumPadSubtract)) -> {
                            viewModel.zoomOut()
                            true
                        }
                        (event.isCtrlPressed && (event.key == Key.Zero || event.key == Key.NumPad0)) -> {
                            viewModel.resetZoom()
                            true
                        }
                        (event.isCtrlPressed && (event.key == Key.One || event.key == Key.NumPad1)) -> {
                            viewModel.selectTab(DesktopNavTab.HIMNARIO)
                            true
                        }
                        (event.isCtrlPressed && (event.key == Key.Two || event.key == Key.NumPad2)) -> {
                            viewModel.selectTab(DesktopNavTab.GENERADOR_LITURGICO)
                            true
                        }
                        (event.isCtrlPressed && event.key == Key.D) -> {
                            viewModel.toggleFavoritoCurrentHimno()
                            true
                        }
                        (event.isCtrlPressed && (event.key == Key.Enter || event.key == Key.NumPadEnter)) -> {
                            viewModel.agregarCurrentHimnoAListaCulto()
                            true
                        }
                        else -> false
                    }
                } else false
            }
        ) {
            // Establecer tamaño mínimo de la ventana
            window.minimumSize = Dimension(980, 600)

            CelesteDesktopTheme(isDarkMode = isDarkMode) {
                CelesteScrollbarScope {
                    MainScreen(viewModel = viewModel)
                }
            }
        }
    }
}
