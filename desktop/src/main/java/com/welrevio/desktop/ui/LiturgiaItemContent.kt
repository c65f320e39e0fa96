/*
 * Implements a lazy list row as a composable function object that receives a row index, looks up
 * that item, finds the background resource for special slides and renders a LiturgiaItemCard. Each
 * callback is wrapped in an action object that is remembered with the item and the callback as
 * keys, so the wrappers stay the same across recompositions until either changes. The fondoPicker
 * state is shared with the picker-opening action.
 */
package com.welrevio.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.welrevio.core.api.RecursoDiapositivaItem
import com.welrevio.core.api.SlideResourceSpecs
import com.welrevio.core.model.LiturgiaItem

/**
 * Renders one row of a lazy liturgy list. Every callback is bound to the item's id rather than its
 * row index.
 */
internal class LiturgiaItemContent(
    private val items: List<LiturgiaItem>,
    private val recursosDiapositivas: Map<String, List<RecursoDiapositivaItem>>,
    private val liturgiaItems: List<LiturgiaItem>,
    private val descargarImagen: suspend (String) -> ByteArray?,
    private val onMoveItem: (Long, Int) -> Unit,
    private val onUpdateEncargado: (Long, String) -> Unit,
    private val onFetchRecursos: (String, String) -> Unit,
    private val onSelectFondoEspecial: (Long, String?) -> Unit,
    private val onRemoveItem: (Long) -> Unit,
    private val fondoPicker: MutableState<FondoPickerRequest?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items; an index out of range throws here before anything is
        // drawn.
        val item = items[index]
        // Recomputed only when the item or the resource map changes. Null for any item that is not
        // a special slide.
        val resultRecurso =
            remember(item, recursosDiapositivas) {
                (item as? LiturgiaItem.SpecialSlideItem)?.let { specialSlideItem ->
                    val recursos = recursosDiapositivas[specialSlideItem.specialSlide.id.toString()].orEmpty()
                    // The map is keyed by the special slide's id as a string, so a missing entry
                    // becomes an empty list before findRecurso runs.
                    SlideResourceSpecs.findRecurso(recursos, specialSlideItem.fondo)
                }
            }
        // isLast is measured against liturgiaItems rather than items; with five liturgiaItems,
        // only index 4 is marked last.
        LiturgiaItemCard(
            index = index,
            item = item,
            isFirst = index == 0,
            isLast = index == liturgiaItems.size - 1,
            recursoEspecial = resultRecurso,
            descargarImagen = descargarImagen,
            onMoveUp = remember(onMoveItem, item) { MoveItemUpAction(onMoveItem, item) },
            onMoveDown = remember(onMoveItem, item) { MoveItemDownAction(onMoveItem, item) },
            onEncargadoChange = remember(onUpdateEncargado, item) { UpdateEncargadoAction(onUpdateEncargado, item) },
            onFetchRecursos =
                remember(item, onFetchRecursos) {
                    // Unlike the other actions, this one also receives the shared fondoPicker
                    // state, while its remember keys are only item and onFetchRecursos.
                    OpenFondoPickerAction(item, onFetchRecursos, fondoPicker)
                },
            onSelectFondoEspecial =
                remember(onSelectFondoEspecial, item) {
                    SelectFondoEspecialAction(onSelectFondoEspecial, item)
                },
            onRemove = remember(onRemoveItem, item) { RemoveItemAction(onRemoveItem, item) },
        )
    }
}
