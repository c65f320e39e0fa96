/*
 * Turns a Himno-list flow into a size flow; every collect subscribes upstream anew through
 * HimnoListSizeCollector.
 */
package com.welrevio.desktop.viewmodel

import com.welrevio.core.model.Himno
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HimnoListSizeFlow(private val upstream: Flow<List<Himno>>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(HimnoListSizeCollector(collector))
    }
}
