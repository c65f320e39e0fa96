/*
 * Binds one item so that a call with no arguments passes its instanceId and an offset of -1 to
 * onMoveItem.
 */
package com.welrevio.desktop.ui

import com.welrevio.core.model.LiturgiaItem

class MoveItemUpAction(
    private val onMoveItem: (Long, Int) -> Unit,
    private val item: LiturgiaItem
) : () -> Unit {
    override fun invoke() = onMoveItem(item.instanceId, -1)
}
