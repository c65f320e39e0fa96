/*
 * Forwards each emitted Himno list downstream as its count, so an empty list emits 0.
 */
package com.welrevio.desktop.viewmodel

import com.welrevio.core.model.Himno
import kotlinx.coroutines.flow.FlowCollector

internal class HimnoListSizeCollector(private val downstream: FlowCollector<Int>) : FlowCollector<List<Himno>> {
    override suspend fun emit(value: List<Himno>) = downstream.emit(value.size)
}
