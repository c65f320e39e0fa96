package com.welrevio.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.welrevio.core.model.Himno
import com.welrevio.desktop.viewmodel.HimnoDisplayItem

class SidebarItemContent(
    private val items: List<Any?>,
    private val selectedHimno: Himno?,
    private val searchQuery: String,
    private val onHimnoSelect: (Himno) -> Unit,
    private val onToggleFavorito: (Int) -> Unit,
    private val onAgregarAlCulto: (Himno) -> Unit,
    private val onProyectar: (Himno) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every element must be a HimnoDisplayItem; a null or any other type throws here.
        val himno = items[index] as HimnoDisplayItem
        // Selection compares ids rather than references, so a different Himno instance with the
        // same id still shows as selected.
        val isSelected = selectedHimno != null && selectedHimno.id == himno.himno.id

        HimnoItemRow(
            item = himno,
            isSelected = isSelected,
            searchQuery = searchQuery,
            onSelect = { onHimnoSelect(himno.himno) },
            onToggleFavorito = { onToggleFavorito(himno.himno.id) },
            onAgregarAlCulto = { onAgregarAlCulto(himno.himno) },
            onProyectar = { onProyectar(himno.himno) }
        )
    }
}
