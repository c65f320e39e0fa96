/*
 * Turns a liturgy item into a no-argument callback that, for special slides, passes a Slide
 * request, the fetch callback and the shared picker state to abrirFondoPicker.
 */
package com.welrevio.desktop.ui

import androidx.compose.runtime.MutableState

import com.welrevio.core.model.LiturgiaItem

/**
 * Because it is a () -> Unit, an instance can stand in for any plain callback, and its item is
 * fixed when it is built.
 */
internal class OpenFondoPickerAction(
    private val item: LiturgiaItem,
    private val onFetchRecursos: (String, String) -> Unit,
    private val fondoPicker: MutableState<FondoPickerRequest?>
) : () -> Unit {
    override fun invoke() {
        // Only special slides open a picker. For any other item type this does nothing.
        if (item is LiturgiaItem.SpecialSlideItem) {
            abrirFondoPicker(
                onFetchRecursos,
                fondoPicker,
                FondoPickerRequest.Slide(
                    item.specialSlide.id,
                    item.instanceId,
                    item.title,
                    item.specialSlide.iconKey
                )
            )
        }
    }
}
