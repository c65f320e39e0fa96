/*
 * When invoked, passes the resource's safeId and then its effectiveThumbnail to onSelect.
 */
package com.welrevio.desktop.ui

import com.welrevio.core.api.RecursoDiapositivaItem

private class SeleccionarFondoEspecial(
    private val onSelect: (String, String?) -> Unit,
    private val recurso: RecursoDiapositivaItem
) : () -> Unit {
    override fun invoke() = onSelect(recurso.safeId, recurso.effectiveThumbnail)
}
