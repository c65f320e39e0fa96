/*
 * Drives FullscreenPresentationView through a real DesktopViewModel from TestApp, once for a
 * single Himno and once for the order of the culto. Each test waits up to ten seconds for the view
 * model's data and starts the projection on the view model before setting the content, so the view
 * opens already projecting. The first test steps through stanzas by their content descriptions,
 * blanks them with toggleBlackout and exits. The second checks the portada and a background chosen
 * while the projection runs.
 */
package com.welrevio.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.welrevio.core.model.LiturgiaItem
import com.welrevio.core.model.SpecialSlides
import com.welrevio.desktop.TestApp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class FullscreenPresentationViewTest {

    @Test
    fun proyectarHimnoMuestraEstrofasConFlechasBlackoutYCerrar() = runComposeUiTest {
        val vm = TestApp.newViewModel()
        waitUntil(timeoutMillis = 10_000) { vm.selectedHimno.value != null }
        // total is the number of hojas, so the label reads "Estrofa 1 de N" for a Himno with N
        // hojas; stepping to "Estrofa 2" needs N to be at least 2.
        val total = vm.selectedHimno.value!!.hojas.size
        vm.startHimnoProjection()
        setContent { FullscreenPresentationView(vm) }

        onNodeWithText("Estrofa 1 de $total").assertExists()
        onNodeWithContentDescription("Diapositiva siguiente").performClick()
        onNodeWithText("Estrofa 2 de $total").assertExists()
        onNodeWithContentDescription("Diapositiva anterior").performClick()
        onNodeWithText("Estrofa 1 de $total").assertExists()

        vm.toggleBlackout()
        onNodeWithText("Estrofa 1 de $total").assertDoesNotExist()

        onNodeWithContentDescription("Salir de pantalla completa (ESC)").performClick()
        assertFalse(vm.isFullscreen.value || vm.isPresenterModeActive.value)
    }

    @Test
    fun proyectarCultoMuestraPortadaYFondoElegidoAlInstante() = runComposeUiTest {
        val vm = TestApp.newViewModel()
        waitUntil(timeoutMillis = 10_000) { vm.isReady.value }
        vm.agregarEspecialAListaCulto(SpecialSlides.ORACION)
        vm.setIncludePortadaInProjection(true)
        vm.fetchRecursosDiapositivas("1", "oracion")
        // The projection must wait for the resources under key "1", because the background picked
        // later is the first of them.
        waitUntil(timeoutMillis = 10_000) { !vm.recursosDiapositivas.value["1"].isNullOrEmpty() }
        vm.startCultoProjection()
        setContent { FullscreenPresentationView(vm) }

        onNodeWithText("BIENVENIDOS").assertExists()
        // With the portada included it is slide 0, so nextSlide moves to the oración slide at
        // index 1.
        vm.nextSlide()
        val oracion = vm.listaCulto.value.single() as LiturgiaItem.SpecialSlideItem
        vm.seleccionarFondoEspecial(oracion.instanceId, vm.recursosDiapositivas.value["1"]!!.first().id)
        // The slide is rebuilt in place and its background image is drawn.
        assertEquals(1, vm.currentSlideIndex.value)
        waitUntil(timeoutMillis = 10_000) {
            onAllNodes(androidx.compose.ui.test.hasContentDescription(oracion.title)).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
