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
private class LiturgiaItemContent(
    private val items: List<LiturgiaItem>,
    private val recursosDiapositivas: Map<String, List<RecursoDiapositivaItem>>,
    private val liturgiaItems: List<LiturgiaItem>,
    private val descargarImagen: suspend (String) -> ByteArray?,
    private val onMoveItem: (String, Int) -> Unit,
    private val onUpdateEncargado: (String, String?) -> Unit,
    private val onFetchRecursos: (String, String) -> Unit,
    private val onSelectFondoEspecial: (String, RecursoDiapositivaItem?) -> Unit,
    private val onRemoveItem: (String) -> Unit,
    private val fondoPicker: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Recomputed only when the item or the resource map changes. Null for any item that is not
        // a special slide.
        val resultRecurso =
            remember(item, recursosDiapositivas) {
                (item as? LiturgiaItem.SpecialSlideItem)?.let { specialSlideItem ->
                    val recursos = recursosDiapositivas[specialSlideItem.specialSlide.id.toString()].orEmpty()
                    SlideResourceSpecs.findRecurso(recursos, specialSlideItem.fondo)
                }
            }
        LiturgiaItemCard(
            index = index,
            item = item,
            isFirst = index == 0,
            isLast = index == liturgiaItems.size - 1,
            recursoEspecial = resultRecurso,
            descargarImagen = descargarImagen,
            onMoveUp = remember(onMoveItem, item) { { onMoveItem(item.id, -1) } },
            onMoveDown = remember(onMoveItem, item) { { onMoveItem(item.id, 1) } },
            onEncargadoChange = remember(onUpdateEncargado, item) { { value -> onUpdateEncargado(item.id, value) } },
            onFetchRecursos =
                remember(item, onFetchRecursos) {
                    {
                        if (item is LiturgiaItem.SpecialSlideItem) {
                            onFetchRecursos(item.id, item.specialSlide.id.toString())
                        }
                        // The picker opens for every item kind. Special slides first request their
                        // resources.
                        fondoPicker.value = item.id
                    }
                },
            onSelectFondoEspecial =
                remember(onSelectFondoEspecial, item) {
                    { onSelectFondoEspecial(item.id, null) }
                },
            onRemove = remember(onRemoveItem, item) { { onRemoveItem(item.id) } },
        )
    }
}
