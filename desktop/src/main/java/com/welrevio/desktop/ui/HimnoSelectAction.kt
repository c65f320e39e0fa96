/*
 * Binds a selection callback to one display item, so invoking it passes that item's hymn to the
 * callback.
 */
package com.welrevio.desktop.ui

import com.welrevio.core.model.Himno
import com.welrevio.desktop.viewmodel.HimnoDisplayItem

internal class HimnoSelectAction(
    private val onHimnoSelect: (Himno) -> Unit,
    private val displayItem: HimnoDisplayItem
) : () -> Unit {
    override fun invoke() {
        onHimnoSelect(displayItem.himno)
    }
}
