/*
 * Tests GeneradorLiturgicoView against a real DesktopViewModel: building the order of the culto by
 * clicks, choosing a background for a special slide, and generating a .pptx file. conVista sets
 * the content before running each body and calls onClose in a finally block, so the view model is
 * closed even when an assertion fails. Most checks poll the view model's state with waitUntil
 * instead of reading it right after a click.
 */
package com.welrevio.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.ComposeUiTest
import com.welrevio.core.model.LiturgiaItem
import com.welrevio.core.model.SpecialSlides
import com.welrevio.desktop.TestApp
import com.welrevio.desktop.viewmodel.DesktopViewModel
import com.welrevio.desktop.viewmodel.GenerationState
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class GeneradorLiturgicoViewTest {

    private fun conVista(cuerpo: ComposeUiTest.(DesktopViewModel) -> Unit) = runComposeUiTest {
        val vm = TestApp.newViewModel()
        setContent { GeneradorLiturgicoView(vm) }
        try {
            cuerpo(vm)
        } finally {
            vm.onClose()
        }
    }

    /**
     * Waits up to ten seconds for any number of nodes showing exactly this text, so repeated
     * matches do not fail the way onNodeWithText would.
     */
    private fun ComposeUiTest.esperarTexto(texto: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun ordenDelCulto_agregarPlantillaMoverDirigeQuitarVaciar() = conVista { vm ->
        onAllNodesWithText("Oración").onFirst().performClick()
        waitUntil { vm.listaCulto.value.size == 1 }
        onNodeWithText("Plantilla dominical").performClick()
        // Afterwards the titles equal SpecialSlides.ALL exactly and in order, so the Oración added
        // before is not kept as an extra item; the size of 4 after one removal below means ALL has
        // five entries.
        waitUntil { vm.listaCulto.value.map { it.title } == SpecialSlides.ALL.map { it.title } }

        val primero = vm.listaCulto.value[0].instanceId
        // Bajar on the first card moves it down one place, so the item that was at index 0 must
        // then be at index 1.
        onAllNodesWithContentDescription("Bajar")[0].performClick()
        waitUntil { vm.listaCulto.value[1].instanceId == primero }

        // The first text field on screen is expected to be the encargado of the item at index 0.
        onAllNodes(hasSetTextAction())[0].performTextInput("Juan")
        waitUntil { vm.listaCulto.value[0].encargado == "Juan" }

        onAllNodesWithContentDescription("Quitar del culto")[0].performClick()
        waitUntil { vm.listaCulto.value.size == 4 }
        onNodeWithText("Vaciar").performClick()
        // Vaciar empties the list, and the counter then reads "0 partes".
        esperarTexto("0 partes")
        assertTrue(vm.listaCulto.value.isEmpty())
    }

    @Test
    fun fondo_elegidoEnElSelectorYEstandarLoQuita() = conVista { vm ->
        vm.agregarEspecialAListaCulto(SpecialSlides.ORACION)
        // Reads the fondo of the only item; single() throws if the list does not hold exactly one.
        fun fondo() = (vm.listaCulto.value.single() as LiturgiaItem.SpecialSlideItem).fondo

        onNodeWithContentDescription("Elegir fondo").performClick()
        esperarTexto("Huerto en calma")
        onNodeWithText("Monte de oración").performClick()
        // Choosing "Monte de oración" stores the id "oracion-1" in fondo, not the title.
        waitUntil { fondo() == "oracion-1" }
        onNodeWithText("Cerrar").performClick()
        // The card now draws the chosen background's thumbnail.
        waitUntil(timeoutMillis = 10_000) {
            onAllNodesWithContentDescription("Monte de oración").fetchSemanticsNodes().isNotEmpty()
        }

        onNodeWithText("Estándar").performClick()
        // Estándar clears the choice back to null.
        waitUntil { fondo() == null }
    }

    @Test
    fun pptx_generaElArchivoYLoAnuncia() = conVista { vm ->
        vm.agregarEspecialAListaCulto(SpecialSlides.OFRENDA)
        val archivo = File(TestApp.newStorageDir(), "culto.pptx")
        vm.generarPresentacionPptx(archivo)
        esperarTexto("Presentación lista")
        assertTrue(archivo.length() > 0)
        onNodeWithText("Cerrar").performClick()
        waitUntil { vm.generationState.value == GenerationState.Idle }
    }

    @Test
    fun pptx_carpetaBloqueadaSeRescataEnLaCarpetaDeDatos() = conVista { vm ->
        vm.agregarEspecialAListaCulto(SpecialSlides.OFRENDA)
        // A plain file where the folder should be refuses the write, as a blocked folder does.
        val bloqueada = File(TestApp.newStorageDir(), "bloqueada").apply { writeText("") }
        // The parent of the target is a file, so the write fails there; the view model then saves
        // into presentaciones under getStoragePath and still reports Success.
        vm.generarPresentacionPptx(File(bloqueada, "culto.pptx"))
        esperarTexto("Presentación lista")
        val exito = vm.generationState.value as GenerationState.Success
        assertEquals(File(File(vm.getStoragePath(), "presentaciones"), "culto.pptx"), exito.file)
        // The success message must offer "Mostrar en Carpeta" for the rescued file.
        assertTrue(exito.file.length() > 0 && "Mostrar en Carpeta" in exito.message)
    }

    @Test
    fun pptx_conElOrdenVacioSeRechaza() = conVista { vm ->
        val archivo = File(TestApp.newStorageDir(), "vacio.pptx")
        vm.generarPresentacionPptx(archivo)
        esperarTexto("Agrega al menos un himno o diapositiva al orden del culto.")
        // An empty order ends in Error before any file is created.
        assertFalse(archivo.exists())
        assertEquals(GenerationState.Error::class, vm.generationState.value::class)
    }
}
