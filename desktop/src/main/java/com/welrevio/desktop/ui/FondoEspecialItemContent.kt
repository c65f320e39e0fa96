/*
 * Draws one selectable background tile in a lazy grid. The tile is highlighted when its id equals
 * currentFondoId, and a click reports its id and title through onSelect. The card body and image
 * download go to FondoEspecialContenido, along with descargarImagen.
 */
package com.welrevio.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.welrevio.core.api.RecursoDiapositivaItem

internal class FondoEspecialItemContent(
    private val items: List<RecursoDiapositivaItem>,
    private val currentFondoId: String,
    private val onSelect: (String, String) -> Unit,
    private val accent: Color,
    private val descargarImagen: (RecursoDiapositivaItem, (Boolean, String) -> Unit) -> Unit,
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        // index must lie within items, or this throws.
        val recurso = items[index]
        val seleccionado = recurso.safeId == currentFondoId
        // Keyed on onSelect and recurso, so the click lambda is rebuilt only when either one
        // changes.
        val onClick = remember(onSelect, recurso) {
            { onSelect(recurso.safeId, recurso.safeTitulo) }
        }

        Surface(
            onClick = onClick,
            shape = RoundedCornerShape(10.dp),
            color = if (seleccionado) {
                accent.copy(alpha = 0.10f)
            } else {
                MaterialTheme.colorScheme.surface
            },
            border = BorderStroke(
                width = 1.dp,
                color = if (seleccionado) {
                    accent.copy(alpha = 0.80f)
                } else {
                    MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f)
                },
            ),
        ) {
            FondoEspecialContenido(
                recurso = recurso,
                seleccionado = seleccionado,
                accent = accent,
                descargarImagen = descargarImagen,
            )
        }
    }
}
