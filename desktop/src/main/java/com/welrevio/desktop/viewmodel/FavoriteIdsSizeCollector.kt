/*
 * Forwards each emitted Set<Int> downstream as its size, so {3, 7} emits 2.
 */
package com.welrevio.desktop.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class FavoriteIdsSizeCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Set<Int>> {
    override suspend fun emit(value: Set<Int>) = downstream.emit(value.size)
}
