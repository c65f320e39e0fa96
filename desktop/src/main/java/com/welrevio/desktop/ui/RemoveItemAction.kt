/*
 * Binds one item so that a call with no arguments passes only its instanceId to onRemoveItem.
 */
package com.welrevio.desktop.ui

import com.welrevio.core.model.LiturgiaItem

class RemoveItemAction(
    private val onRemoveItem: (Long) -> Unit,
    private val item: LiturgiaItem
) : () -> Unit {
    override fun invoke() = onRemoveItem(item.instanceId)
}
