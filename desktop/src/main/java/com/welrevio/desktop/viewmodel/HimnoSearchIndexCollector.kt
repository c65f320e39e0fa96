package com.welrevio.desktop.viewmodel

import com.welrevio.core.model.Himno
import com.welrevio.core.search.HimnoSearchIndex
import kotlinx.coroutines.flow.FlowCollector

/** Builds the search index from the latest himno list. */
internal class HimnoSearchIndexCollector(
    private val downstream: FlowCollector<HimnoSearchIndex>,
) : FlowCollector<List<Himno>> {
    /**
     * A new index is constructed for every emitted list; earlier indexes are never updated.
     */
    override suspend fun emit(value: List<Himno>) =
        downstream.emit(HimnoSearchIndex(value))
}
