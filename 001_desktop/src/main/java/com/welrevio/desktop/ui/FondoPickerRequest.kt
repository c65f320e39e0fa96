package com.welrevio.desktop.ui

import com.welrevio.core.model.LiturgiaItem

/**
 * Picker target: the Portada, or the slide that holds a given item.
 */
internal sealed interface FondoPickerRequest {
    data object Portada : FondoPickerRequest
    data class Slide(val item: LiturgiaItem) : FondoPickerRequest
}
