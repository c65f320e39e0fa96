/*
 * Drives the presenter console in Compose UI. A view model is loaded until a hymn is selected, and
 * its projection is started. The test then switches into operator console mode and picks the
 * second stanza, checking the view model's slide index and the label shown.
 */
package com.welrevio.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.welrevio.desktop.TestApp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class PresenterConsoleViewTest {

    @Test
    fun consolaDeOperadorMuestraMiniaturasYSeleccionaUna() = runComposeUiTest {
        val vm = TestApp.newViewModel()
        // The hymn selection arrives asynchronously, so reading selectedHimno without this wait
        // could hit null at the !! below.
        waitUntil(timeoutMillis = 10_000) { vm.selectedHimno.value != null }
        val total = vm.selectedHimno.value!!.hojas.size
        vm.startHimnoProjection()
        // The dispatch MainScreen does between the two views.
        setContent {
            val isFullscreen by vm.isFullscreen.collectAsState()
            if (isFullscreen) FullscreenPresentationView(vm) else PresenterConsoleView(vm)
        }

        onNodeWithText("Consola de Operador").performClick()
        assertTrue(vm.isPresenterModeActive.value)
        // The selected hymn needs at least two sheets. onNode fails unless exactly one node both
        // shows this text and is clickable.
        onNode(hasText("Estrofa 2 de $total") and hasClickAction()).performClick()
        // The index is zero-based, so the second stanza gives 1, while the label below counts from
        // 1.
        assertEquals(1, vm.currentSlideIndex.value)
        onNodeWithText("Diapositiva 2 de $total").assertExists()
    }
}
