/*
 * Binds one item so that a call with no arguments sends its instanceId to onSelectFondoEspecial,
 * always with null as the string.
 */
package com.welrevio.desktop.ui

import com.welrevio.core.model.LiturgiaItem

class SelectFondoEspecialAction(
    private val onSelectFondoEspecial: (Long, String?) -> Unit,
    private val item: LiturgiaItem
) : () -> Unit {
    override fun invoke() {
        onSelectFondoEspecial(item.instanceId, null)
    }
}
