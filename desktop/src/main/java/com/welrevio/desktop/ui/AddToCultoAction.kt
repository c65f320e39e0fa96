/*
 * Wraps an add-to-service callback and one display item into a no-argument action that forwards
 * that item's hymn.
 */
package com.welrevio.desktop.ui

import com.welrevio.core.model.Himno
import com.welrevio.desktop.viewmodel.HimnoDisplayItem

internal class AddToCultoAction(
    private val onAgregarAlCulto: (Himno) -> Unit,
    private val displayItem: HimnoDisplayItem
) : () -> Unit {
    override fun invoke() {
        onAgregarAlCulto(displayItem.himno)
    }
}
