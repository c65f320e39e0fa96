/*
 * Emits a newly built HimnoSearchIndex for every upstream Himno list through
 * HimnoSearchIndexCollector; nothing is cached, so each collect rebuilds indexes.
 */
package com.welrevio.desktop.viewmodel

import com.welrevio.core.model.Himno
import com.welrevio.core.search.HimnoSearchIndex
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HimnoSearchIndexFlow(private val upstream: Flow<List<Himno>>) : Flow<HimnoSearchIndex> {
    override suspend fun collect(collector: FlowCollector<HimnoSearchIndex>) {
        upstream.collect(HimnoSearchIndexCollector(collector))
    }
}
