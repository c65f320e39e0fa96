/*
 * Picker target: the cover, or one slide identified by its ids, title and icon key.
 */
package com.welrevio.desktop.ui

internal sealed interface FondoPickerRequest {
    data object Portada : FondoPickerRequest

    data class Slide(
        val slideId: Int,
        val instanceId: Long,
        val title: String,
        val iconKey: String,
    ) : FondoPickerRequest
}
