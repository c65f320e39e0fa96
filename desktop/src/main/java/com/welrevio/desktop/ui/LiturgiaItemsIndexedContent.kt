/*
 * Renders one row of a lazy list of LiturgiaItem entries: called with an index inside a
 * LazyItemScope, it looks up the item, works out first/last flags and wraps the item-taking
 * callbacks in closures bound to that item before handing them to LiturgiaItemCard.
 */
package com.welrevio.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.welrevio.core.model.LiturgiaItem

class LiturgiaItemsIndexedContent(
    private val items: List<LiturgiaItem>,
    private val itemsInlined: List<*>,
    private val onMoveItem: (LiturgiaItem, Int) -> Unit,
    private val onUpdateEncargado: (LiturgiaItem, String) -> Unit,
    private val onFetchRecursos: (LiturgiaItem, MutableState<Boolean>) -> Unit,
    private val onRemoveItem: (LiturgiaItem) -> Unit,
    private val fondoPickerDelegate: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Index must lie within items, or the lookup throws.
        val item = items[index]
        val isFirst = (index == 0)
        // Last is measured against itemsInlined's size, so with 5 entries only index 4 counts as
        // last.
        val isLast = (index == itemsInlined.size - 1)
        // Keying remember on callback and item rebuilds each closure only when either changes, so
        // recompositions pass the card the same lambda instances.
        val moveUp = remember(onMoveItem, item) { { onMoveItem(item, -1) } }
        val moveDown = remember(onMoveItem, item) { { onMoveItem(item, 1) } }
        val updateEncargado = remember(onUpdateEncargado, item) {
            { encargado: String -> onUpdateEncargado(item, encargado) }
        }
        // The shared fondoPickerDelegate state is handed to the fetch callback together with the
        // item.
        val fetchRecursos = remember(item, onFetchRecursos) {
            { onFetchRecursos(item, fondoPickerDelegate) }
        }
        val remove = remember(onRemoveItem, item) { { onRemoveItem(item) } }

        LiturgiaItemCard(
            index = index,
            item = item,
            isFirst = isFirst,
            isLast = isLast,
            recursoEspecial = null,
            descargarImagen = { null },
            onMoveUp = moveUp,
            onMoveDown = moveDown,
            onEncargadoChange = updateEncargado,
            onFetchRecursos = fetchRecursos,
            onSelectFondoEspecial = {},
            onRemove = remove
        )
    }
}
