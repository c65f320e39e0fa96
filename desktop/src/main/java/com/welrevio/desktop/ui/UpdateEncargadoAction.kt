/*
 * Binds one item so that each string given to invoke reaches onUpdateEncargado together with that
 * item's instanceId.
 */
package com.welrevio.desktop.ui

import com.welrevio.core.model.LiturgiaItem

class UpdateEncargadoAction(
    private val onUpdateEncargado: (Long, String) -> Unit,
    private val item: LiturgiaItem
) : (String) -> Unit {
    override fun invoke(enc: String) = onUpdateEncargado(item.instanceId, enc)
}
