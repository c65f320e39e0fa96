/*
 * Bundles a projection callback with one display item, so invoking it projects that item's hymn.
 */
package com.welrevio.desktop.ui

import com.welrevio.core.model.Himno
import com.welrevio.desktop.viewmodel.HimnoDisplayItem

internal class ProyectarAction(
    private val onProyectar: (Himno) -> Unit,
    private val displayItem: HimnoDisplayItem
) : () -> Unit {
    override fun invoke() {
        onProyectar(displayItem.himno)
    }
}
