/*
 * Shows the projection inside the main window, drawing the current slide from the view model's
 * slide list and index, with blackout passed through. The previous and next arrows appear only
 * when a neighbouring slide exists, and the bottom-right row opens the operator console or leaves
 * fullscreen. Every pointer move bumps a counter that restarts a timed effect, so the key hint
 * stays visible until 4 seconds pass with no mouse movement.
 */
package com.welrevio.desktop.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import com.welrevio.desktop.viewmodel.DesktopViewModel
import kotlinx.coroutines.delay

// The fixed lambdas (icons, labels, hint) come from FullscreenPresentationViewSlots.

/**
 * Proyección dentro de la ventana principal (sin segunda pantalla): la diapositiva actual a pantalla
 * completa sobre negro, flechas, cerrar, «Consola de Operador» y la ayuda de teclas, que se oculta
 * sola y vuelve al mover el ratón.
 */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
@Composable
fun FullscreenPresentationView(viewModel: DesktopViewModel) {
    val slides by viewModel.projectionSlides.collectAsState()
    val currentIndex by viewModel.currentSlideIndex.collectAsState()
    val isBlackout by viewModel.isBlackout.collectAsState()
    // The bound function reference is remembered per view model, so each recomposition passes the
    // same loader to the slide content.
    val loadImageBytes = remember(viewModel) { viewModel::descargarThumbnail }

    // Each pointer move bumps the counter, which shows the hint again and restarts its timer.
    var pointerMoves by remember { mutableIntStateOf(0) }
    var showHint by remember { mutableStateOf(true) }
    // Keying the effect on the counter cancels the pending delay on every move and starts a new
    // one. The hint also shows for the first 4 seconds after the view opens, because the effect
    // runs once on entry.
    LaunchedEffect(pointerMoves) {
        showHint = true
        delay(4_000)
        showHint = false
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPointerEvent(PointerEventType.Move) { pointerMoves++ }
    ) {
        // getOrNull hands a null slide to the content when the index is outside the list, for
        // example index 0 with no slides.
        ProjectionSlideContent(
            slide = slides.getOrNull(currentIndex),
            modifier = Modifier.fillMaxSize(),
            isBlackout = isBlackout,
            loadImageBytes = loadImageBytes
        )

        // The arrows follow the list ends: with 5 slides, index 0 shows only the next arrow and
        // index 4 only the previous one.
        if (currentIndex > 0) {
            IconButton(
                onClick = { viewModel.prevSlide() },
                modifier = SinFoco.align(Alignment.CenterStart).padding(16.dp),
                content = FullscreenPresentationViewSlots.previousSlideIcon
            )
        }
        // With an empty list slides.size - 1 is -1, so no next arrow is shown for any index.
        if (currentIndex < slides.size - 1) {
            IconButton(
                onClick = { viewModel.nextSlide() },
                modifier = SinFoco.align(Alignment.CenterEnd).padding(16.dp),
                content = FullscreenPresentationViewSlots.nextSlideIcon
            )
        }

        Row(
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedButton(
                onClick = { viewModel.showPresenterConsole() },
                modifier = SinFoco,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                content = FullscreenPresentationViewSlots.consolaButtonContent
            )
            IconButton(onClick = { viewModel.exitFullscreen() }, modifier = SinFoco, content = FullscreenPresentationViewSlots.closeIcon)
        }

        // The hint fades in and out instead of popping, driven by the showHint flag the effect
        // above toggles.
        AnimatedVisibility(
            visible = showHint,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp),
            enter = fadeIn(),
            exit = fadeOut(),
            content = FullscreenPresentationViewSlots.keyHint
        )
    }
}
