/*
 * Runs MainScreen inside the desktop theme, whose dark flag follows the view model's isDarkMode,
 * and checks the catalog, search, selection, favorites, adding to the culto, the theme and the
 * tabs. app builds a fresh view model, waits up to ten seconds until filteredHimnos is non-empty,
 * hands the test the repository's himnos and calls onClose in finally. inList limits a matcher to
 * nodes under the listaHimnos tag, so matching text outside the list does not count.
 */
package com.welrevio.desktop.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import com.welrevio.core.model.Himno
import com.welrevio.core.model.LiturgiaItem
import com.welrevio.desktop.TestApp
import com.welrevio.desktop.theme.CelesteDesktopTheme
import com.welrevio.desktop.viewmodel.DesktopNavTab
import com.welrevio.desktop.viewmodel.DesktopViewModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

/** The main screen through the real view model and repository, against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
class MainScreenTest {

    private fun app(block: ComposeUiTest.(DesktopViewModel, List<Himno>) -> Unit) = runComposeUiTest {
        val vm = TestApp.newViewModel()
        try {
            setContent {
                val dark by vm.isDarkMode.collectAsState()
                CelesteDesktopTheme(darkTheme = dark) { MainScreen(vm) }
            }
            waitUntil(timeoutMillis = 10_000) { vm.filteredHimnos.value.isNotEmpty() }
            // The test gets the repository's full himnos list, not the filtered one, so counts and
            // picks do not depend on the current filter.
            block(vm, vm.repository.himnos.value)
        } finally {
            vm.onClose()
        }
    }

    private fun inList(matcher: SemanticsMatcher) = matcher and hasAnyAncestor(hasTestTag("listaHimnos"))

    private fun ComposeUiTest.waitFor(matcher: SemanticsMatcher) =
        waitUntil(timeoutMillis = 5_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.search(query: String) =
        onNodeWithTag("busqueda").performTextReplacement(query)

    @Test
    fun catalogShowsCountsAndListAndSyncs() = app { _, himnos ->
        waitFor(hasText("Todos (${himnos.size})"))
        waitFor(inList(hasText(himnos.first().nombre)))
        onNodeWithText("Sincronizar").performClick()
        waitFor(hasText("Catálogo de himnos sincronizado con éxito."))
    }

    @Test
    fun searchNarrowsByTitleAndShowsLyricsSnippet() = app { _, himnos ->
        val target = himnos.last()
        search(target.nombre)
        // Waiting for the first himno to leave the list shows the search has taken effect; this
        // relies on the last title not matching the first one.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(inList(hasText(himnos.first().nombre))).fetchSemanticsNodes().isEmpty() }
        waitFor(inList(hasText(target.nombre)))
        // A word of the lyrics that no title holds: the row shows it in the snippet.
        val word = himnos.flatMap { h -> h.hojas.flatMap { it.split(Regex("[^\\p{L}]+")) } }
            .first { w -> w.length >= 6 && himnos.none { it.nombre.contains(w, ignoreCase = true) } }
        search(word)
        waitFor(inList(hasText(word, substring = true, ignoreCase = true)))
    }

    @Test
    fun selectShowsStanzasAndZoomAndAlignmentAreKept() = app { vm, himnos ->
        val target = himnos[1]
        onNode(inList(hasText(target.nombre))).performClick()
        waitFor(hasText(target.hojas.first()))
        // Tamaño original resets the size to 19 pt, and one Aumentar step adds 2, giving 21 pt.
        onNodeWithContentDescription("Tamaño original (Ctrl 0)").performClick()
        waitFor(hasText("19 pt"))
        onNodeWithContentDescription("Aumentar letra (Ctrl +)").performClick()
        waitFor(hasText("21 pt"))
        val center = vm.isAlignCenter.value
        onNodeWithContentDescription(if (center) "Alinear a la izquierda" else "Centrar texto").performClick()
        assertEquals(!center, vm.isAlignCenter.value)

        // This second view model gets its own new storage directory, yet it must read 21, the
        // flipped alignment and the selected target, so these settings are kept outside the
        // directory it is given; it is closed in finally like the first.
        val restarted = TestApp.newViewModel()
        try {
            assertEquals(21f, restarted.fontSize.value)
            assertEquals(!center, restarted.isAlignCenter.value)
            waitUntil(timeoutMillis = 10_000) { restarted.selectedHimno.value?.id == target.id }
        } finally {
            restarted.onClose()
        }
    }

    @Test
    fun starMarksFavoriteAndFavoritosListsIt() = app { _, himnos ->
        val target = himnos.last()
        search(target.nombre)
        waitUntil(timeoutMillis = 5_000) { onAllNodes(inList(hasText(himnos.first().nombre))).fetchSemanticsNodes().isEmpty() }
        // The star is matched as a direct child of the node holding the target's title, so the
        // stars of other rows are not clicked.
        onNode(hasContentDescription("Marcar como favorito") and hasParent(hasText(target.nombre))).performClick()
        waitFor(hasText("Favoritos (1)"))
        // The search is cleared first, so only the Favoritos tab narrows the list.
        search("")
        onNodeWithText("Favoritos (1)").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(inList(hasText(himnos.first().nombre))).fetchSemanticsNodes().isEmpty() }
        onNode(inList(hasText(target.nombre))).assertExists()
        onNodeWithContentDescription("Quitar de favoritos").assertExists()
    }

    @Test
    fun alCultoAddsTheHymnAndDeshacerTakesItBack() = app { vm, _ ->
        val selected = vm.selectedHimno.value!!
        onNodeWithText("Al Culto").performClick()
        waitFor(hasText("«${selected.nombre}» añadido al orden del culto."))
        assertEquals(selected.id, (vm.listaCulto.value.single() as LiturgiaItem.HimnoItem).himno.id)
        onNodeWithText("Deshacer").performClick()
        // Deshacer empties the list and also clears the userNotice.
        waitUntil(timeoutMillis = 5_000) { vm.listaCulto.value.isEmpty() && vm.userNotice.value == null }
    }

    @Test
    fun themeSwitchTabsAndShortcutsDialog() = app { vm, _ ->
        val dark = vm.isDarkMode.value
        // Samples the pixel at (2, 2) of the whole window before and after the switch, so the
        // check relies on that corner showing the themed background.
        val before = onRoot().captureToImage().toPixelMap()[2, 2]
        onNodeWithTag("modoOscuro").performClick()
        assertEquals(!dark, vm.isDarkMode.value)
        // waitForIdle lets the recomposition with the new theme finish before the second capture.
        waitForIdle()
        assertNotEquals(before, onRoot().captureToImage().toPixelMap()[2, 2])

        onNodeWithText("Generador litúrgico").performClick()
        assertEquals(DesktopNavTab.GENERADOR_LITURGICO, vm.currentTab.value)
        onNodeWithText("Himnario").performClick()
        assertEquals(DesktopNavTab.HIMNARIO, vm.currentTab.value)

        onNodeWithContentDescription("Atajos de teclado (F1)").performClick()
        waitFor(hasText("Atajos de teclado"))
        onNodeWithText("Ctrl + Enter").assertExists()
        onNodeWithText("Cerrar").performClick()
        // Closing the dialog resets showShortcutsDialog.
        waitUntil(timeoutMillis = 5_000) { !vm.showShortcutsDialog.value }
    }
}
