/*
 * Binds a fixed index to the selection callback so it can run with no arguments.
 */
package com.welrevio.desktop.ui

private class PresenterSlideSelectAction(
    private val onSelectSlide: ((Int) -> Unit),
    private val index: Int,
) : Function0<Unit> {
    override fun invoke() {
        onSelectSlide(index)
    }
}
