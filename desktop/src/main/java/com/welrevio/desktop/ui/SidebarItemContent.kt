/*
 * Builds one sidebar row per index by reading the display item, working out whether it is the
 * selected hymn, and binding each callback to that item in a small action object. Each action is
 * remembered under its callback and item, so recompositions reuse the same instance until either
 * one changes. HimnoItemRow then draws the row with the search query.
 */
package com.welrevio.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.welrevio.core.model.Himno
import com.welrevio.desktop.viewmodel.HimnoDisplayItem

// Renders one hymn row of the sidebar list, with its callbacks remembered per item.
class SidebarItemContent(
    private val items: List<HimnoDisplayItem>,
    private val selectedHimno: Himno?,
    private val searchQuery: String,
    private val onHimnoSelect: (Himno) -> Unit,
    private val onToggleFavorito: (Int) -> Unit,
    private val onAgregarAlCulto: (Himno) -> Unit,
    private val onProyectar: (Himno) -> Unit
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val displayItem = items[index]
        // With no selection the left side is null, which never equals an Int id, so no row is
        // marked selected.
        val isSelected = selectedHimno?.id == displayItem.himno.id
        val onHimnoSelectAction = remember(onHimnoSelect, displayItem) {
            HimnoSelectAction(onHimnoSelect, displayItem)
        }
        val onToggleFavoritoAction = remember(onToggleFavorito, displayItem) {
            ToggleFavoritoAction(onToggleFavorito, displayItem)
        }
        val onAgregarAlCultoAction = remember(onAgregarAlCulto, displayItem) {
            AddToCultoAction(onAgregarAlCulto, displayItem)
        }
        val onProyectarAction = remember(onProyectar, displayItem) {
            ProyectarAction(onProyectar, displayItem)
        }
        HimnoItemRow(
            displayItem,
            isSelected,
            searchQuery,
            onHimnoSelectAction,
            onToggleFavoritoAction,
            onAgregarAlCultoAction,
            onProyectarAction
        )
    }
}
