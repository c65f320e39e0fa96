package com.welrevio.desktop.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards only `true` values to the wrapped collector.
 */
class DesktopViewModelFilterCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False values are dropped without any emission, so a flow that yields only false
        // completes empty downstream.
        if (value) collector.emit(value)
    }
}
