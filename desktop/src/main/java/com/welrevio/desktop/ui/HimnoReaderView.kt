/*
 * Shows the hymn the view model has selected. A header holds its number and name with zoom,
 * alignment, «Al Culto» and projection controls, and below it is a scrolling list of numbered
 * stanzas. selectedHimno, fontSize and isAlignCenter are read as Compose state, so a change to any
 * of them in the view model redraws the pane, and every control calls straight back into the view
 * model. With nothing selected, only a prompt is drawn.
 */
package com.welrevio.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatAlignLeft
import androidx.compose.material.icons.filled.FormatAlignCenter
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrevio.desktop.theme.CelesteTheme
import com.welrevio.desktop.viewmodel.DesktopViewModel

/**
 * Lector del himno seleccionado: título, controles de letra y alineación, «Al Culto» y
 * «Proyectar (F11)», y sus estrofas al tamaño y alineación elegidos.
 *
 * The icon and button contents are the lambdas of [HimnoReaderViewSlots].
 */
@Composable
fun HimnoReaderView(viewModel: DesktopViewModel, modifier: Modifier = Modifier) {
    val himno by viewModel.selectedHimno.collectAsState()
    val fontSize by viewModel.fontSize.collectAsState()
    val isAlignCenter by viewModel.isAlignCenter.collectAsState()
    // Copied into a local val because a delegated property cannot be smart-cast. After the null
    // check, actual is non-null.
    val actual = himno

    // Early return: without a selection, the header and the stanza list are not composed, so their
    // list state is created anew the next time a hymn is selected.
    if (actual == null) {
        Box(modifier = modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
            Text(
                text = "Selecciona un himno de la lista para leerlo aquí.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
        }
        return
    }

    Column(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the number and name the width the controls leave. A long name takes
            // two lines and then ends in an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Himno ${actual.id}",
                    style = MaterialTheme.typography.labelMedium,
                    color = CelesteTheme.colors.gold,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = actual.nombre,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onBackground,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(Modifier.width(12.dp))
            // The icon has no description, so the semantics label names the action and its
            // shortcut. SinFoco keeps the click from taking focus.
            IconButton(
                onClick = viewModel::zoomOut,
                modifier = SinFoco.semantics { contentDescription = "Reducir letra (Ctrl -)" },
                content = HimnoReaderViewSlots.zoomOutIcon
            )
            // The label shows the current size; its lambda captures fontSize.
            TextButton(
                onClick = viewModel::resetZoom,
                modifier = SinFoco.semantics { contentDescription = "Tamaño original (Ctrl 0)" },
                contentPadding = PaddingValues(horizontal = 8.dp)
            ) {
                // toInt drops any fraction, so a size of 18.5 shows as «18 pt».
                Text("${fontSize.toInt()} pt", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            IconButton(
                onClick = viewModel::zoomIn,
                modifier = SinFoco.semantics { contentDescription = "Aumentar letra (Ctrl +)" },
                content = HimnoReaderViewSlots.zoomInIcon
            )
            // The icon shows the current alignment, while the description names the alignment a
            // click switches to.
            IconButton(onClick = viewModel::toggleTextAlignment, modifier = SinFoco) {
                Icon(
                    imageVector = if (isAlignCenter) Icons.Default.FormatAlignCenter else Icons.AutoMirrored.Filled.FormatAlignLeft,
                    contentDescription = if (isAlignCenter) "Alinear a la izquierda" else "Centrar texto",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(Modifier.width(8.dp))
            // Calls the view model's current-hymn method and passes no id from actual.
            OutlinedButton(
                onClick = viewModel::agregarCurrentHimnoAListaCulto,
                modifier = SinFoco,
                content = HimnoReaderViewSlots.alCultoButtonContent
            )
            Spacer(Modifier.width(8.dp))
            // Called through a lambda with no arguments. The button content shows F11 as the key
            // for the same action.
            Button(
                onClick = { viewModel.startHimnoProjection() },
                modifier = SinFoco,
                content = HimnoReaderViewSlots.proyectarButtonContent
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Created inside the Box, so it lasts while a hymn stays selected, and the
            // scroll-to-top effect below acts on it.
            val listState = rememberLazyListState()
            // A newly selected hymn opens at its first stanza.
            LaunchedEffect(actual.id) { listState.scrollToItem(0) }
            // Applied to both the number and the stanza. Since each Text fills the width,
            // textAlign decides where the lines sit, while horizontalAlignment places each item's
            // Column.
            val textAlign = if (isAlignCenter) TextAlign.Center else TextAlign.Start
            // Side padding of 48 dp and top and bottom padding of 24 dp keep the text off the
            // edges, and stanzas are 20 dp apart.
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 48.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = if (isAlignCenter) Alignment.CenterHorizontally else Alignment.Start
            ) {
                // The items have no keys, so stanzas are tracked by position. The label is index +
                // 1, so the third entry of hojas is numbered 3.
                itemsIndexed(actual.hojas) { index, hoja ->
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = "${index + 1}",
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = textAlign,
                            style = MaterialTheme.typography.labelSmall,
                            color = CelesteTheme.colors.gold
                        )
                        Spacer(Modifier.height(4.dp))
                        // lineHeight scales with the zoom: at 20 sp, lines are 30 sp apart.
                        Text(
                            text = hoja,
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = textAlign,
                            fontSize = fontSize.sp,
                            lineHeight = (fontSize * 1.5f).sp,
                            color = MaterialTheme.colorScheme.onBackground
                        )
                    }
                }
            }
            // Shares listState with the LazyColumn, so it both shows and moves the stanza scroll.
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(listState),
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
            )
        }
    }
}
