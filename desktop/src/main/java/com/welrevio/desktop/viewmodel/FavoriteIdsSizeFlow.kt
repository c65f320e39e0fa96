/*
 * Turns a Set<Int> flow into a size flow; each collect re-collects upstream through
 * FavoriteIdsSizeCollector.
 */
package com.welrevio.desktop.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FavoriteIdsSizeFlow(private val upstream: Flow<Set<Int>>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(FavoriteIdsSizeCollector(collector))
    }
}
