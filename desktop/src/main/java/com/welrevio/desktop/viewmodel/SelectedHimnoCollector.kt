package com.welrevio.desktop.viewmodel

import com.welrevio.core.model.Himno
import kotlinx.coroutines.flow.FlowCollector

/**
 * Restores/refreshes the selected [Himno] from the DAO stream.
 *
 * - If no himno is selected, restores the last viewed himno id or the first result.
 * - If the selected himno is in the refreshed list, replaces it with the refreshed instance.
 */
internal class SelectedHimnoCollector(
    private val viewModel: DesktopViewModel,
) : FlowCollector<List<Himno>> {

    override suspend fun emit(value: List<Himno>) {
        val himnos = value
        // An empty emission keeps the current selection instead of clearing it.
        if (himnos.isEmpty()) return
        val current = viewModel._selectedHimno.value
        if (current == null) {
            val lastId = viewModel.preferences.lastHimnoId
            // Falls back to the first himno when the saved id is absent.
            viewModel._selectedHimno.value =
                himnos.firstOrNull { it.id == lastId } ?: himnos.first()
        } else {
            val updated = himnos.firstOrNull { it.id == current.id }
            // A selected himno missing from the refreshed list stays selected unchanged.
            if (updated != null) viewModel._selectedHimno.value = updated
        }
    }
}
