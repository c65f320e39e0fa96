/*
 * Emits only the true values of an upstream Boolean flow, re-collecting upstream through a
 * filtering collector each time.
 */
package com.welrevio.desktop.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DesktopViewModelFilterFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DesktopViewModelFilterCollector(collector))
    }
}
