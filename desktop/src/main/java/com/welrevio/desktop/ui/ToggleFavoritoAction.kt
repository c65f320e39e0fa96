/*
 * Binds the favorite-toggle callback to one item, passing its hymn's id rather than the hymn.
 */
package com.welrevio.desktop.ui

import com.welrevio.desktop.viewmodel.HimnoDisplayItem

internal class ToggleFavoritoAction(
    private val onToggleFavorito: (Int) -> Unit,
    private val displayItem: HimnoDisplayItem
) : () -> Unit {
    override fun invoke() {
        onToggleFavorito(displayItem.himno.id)
    }
}
