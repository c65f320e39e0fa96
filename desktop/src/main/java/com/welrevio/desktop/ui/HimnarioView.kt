/*
 * Builds the Himnario tab: a 360 dp sidebar for finding hymns, next to a reader that takes the
 * rest of the width. The sidebar turns the view model's flows into Compose state, so any new value
 * recomposes it, and it sends each user action straight back to a DesktopViewModel method. Its
 * LazyColumn takes the count, keys, content types and row content from one snapshot of the
 * filtered list. HimnoItemRow draws a single hymn, and resaltar puts the query in bold wherever it
 * appears in a title or snippet.
 */
package com.welrevio.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.welrevio.desktop.theme.CelesteTheme
import com.welrevio.desktop.viewmodel.DesktopViewModel
import com.welrevio.desktop.viewmodel.HimnoDisplayItem
import com.welrevio.desktop.viewmodel.HimnoFilterMode

/** Pestaña Himnario: la lista con búsqueda y filtro a la izquierda, el lector a la derecha. */
@Composable
fun HimnarioTab(viewModel: DesktopViewModel) {
    // The sidebar stays 360 dp wide at any window width, and weight(1f) gives all the leftover
    // width to the reader, so a narrower window only shrinks the reader.
    Row(modifier = Modifier.fillMaxSize()) {
        HimnarioSidebar(viewModel, Modifier.width(360.dp).fillMaxHeight())
        VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        HimnoReaderView(viewModel, Modifier.weight(1f).fillMaxHeight())
    }
}

/**
 * The tab's left column holds the search field, two filter chips with counts, and the hymn list
 * with its scrollbar and empty-state overlay. Apart from the focus requester and the scroll
 * position, everything it shows comes from the view model.
 */
@Composable
private fun HimnarioSidebar(viewModel: DesktopViewModel, modifier: Modifier) {
    // Each collectAsState stays subscribed while the sidebar is in composition, and a new value
    // from any of these nine flows recomposes the whole sidebar.
    val searchQuery by viewModel.searchQuery.collectAsState()
    val focusSearchTrigger by viewModel.focusSearchTrigger.collectAsState()
    val filterMode by viewModel.filterMode.collectAsState()
    val himnos by viewModel.filteredHimnos.collectAsState()
    val selectedHimno by viewModel.selectedHimno.collectAsState()
    val total by viewModel.totalHimnosCount.collectAsState()
    val favoritos by viewModel.favoritosCount.collectAsState()
    val isLoading by viewModel.isLoadingHimnos.collectAsState()
    val loadError by viewModel.loadError.collectAsState()

    // Remembered so that the requester attached to the field below is the same object the effect
    // asks for focus, across recompositions.
    val focusRequester = remember { FocusRequester() }
    // 0 is the starting value, before any Ctrl+F; each request after that moves the focus here.
    LaunchedEffect(focusSearchTrigger) {
        // The effect restarts only when the collected trigger changes, so a request that publishes
        // the value already held does not move focus again.
        if (focusSearchTrigger > 0) focusRequester.requestFocus()
    }

    Column(modifier = modifier.background(MaterialTheme.colorScheme.surface)) {
        // The field shows searchQuery as the flow emits it and sends every keystroke to
        // onSearchQueryChanged, so the view model owns the text. The tag lets UI tests find the
        // field.
        OutlinedTextField(
            value = searchQuery,
            onValueChange = viewModel::onSearchQueryChanged,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 12.dp, top = 12.dp)
                .focusRequester(focusRequester)
                .testTag("busqueda"),
            placeholder = { Text("Número, título o letra", maxLines = 1, overflow = TextOverflow.Ellipsis) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = {
                if (searchQuery.isNotEmpty()) {
                    // Clearing goes through the same callback as typing, so an emptied query is
                    // handled just as if every character had been deleted. The button exists only
                    // while the query is non-empty.
                    IconButton(onClick = { viewModel.onSearchQueryChanged("") }) {
                        Icon(Icons.Default.Clear, contentDescription = "Limpiar búsqueda")
                    }
                }
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            shape = RoundedCornerShape(10.dp)
        )

        val chipColors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
            selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer
        )
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // selected follows filterMode, so the view model decides which chip looks active. The
            // count is the catalogue total, not the size of the filtered list, so typing a query
            // leaves it unchanged.
            FilterChip(
                selected = filterMode == HimnoFilterMode.TODOS,
                onClick = { viewModel.setFilterMode(HimnoFilterMode.TODOS) },
                modifier = SinFoco,
                label = { Text("Todos ($total)") },
                colors = chipColors
            )
            // The favourites chip works the same way: it shows favoritosCount whatever the search,
            // and its gold star matches the star on favourite rows.
            FilterChip(
                selected = filterMode == HimnoFilterMode.FAVORITOS,
                onClick = { viewModel.setFilterMode(HimnoFilterMode.FAVORITOS) },
                modifier = SinFoco,
                label = { Text("Favoritos ($favoritos)") },
                colors = chipColors,
                leadingIcon = {
                    Icon(Icons.Default.Star, contentDescription = null, tint = CelesteTheme.colors.gold, modifier = Modifier.size(16.dp))
                }
            )
        }

        // weight(1f) gives this box the height left under the field and the chips. The list,
        // scrollbar and empty overlay are stacked inside it, with later children drawn on top.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Shared with the scrollbar, so the scroll position survives recompositions and the
            // scrollbar tracks the list it moves.
            val listState = rememberLazyListState()
            // A plain value, not the State: the count, the keys and the rows must all read the
            // same list, also when the list lambda runs after a newer one was published.
            val lista = himnos
            // One SidebarItemContent per list, selection, query and callbacks; it remembers each
            // row's actions itself.
            val sidebarItemContent = remember(lista, selectedHimno, searchQuery, viewModel) {
                // The function references are created inside remember, so the same callback
                // objects are passed on until one of the four keys changes.
                SidebarItemContent(
                    items = lista,
                    selectedHimno = selectedHimno,
                    searchQuery = searchQuery,
                    onHimnoSelect = viewModel::selectHimno,
                    onToggleFavorito = viewModel::toggleFavorito,
                    onAgregarAlCulto = viewModel::agregarHimnoAListaCulto,
                    onProyectar = viewModel::startHimnoProjection
                )
            }
            // ItemKeyAt gives Any? while items() wants Any; HimnoIdKey never gives null.
            @Suppress("UNCHECKED_CAST")
            val itemKey = ItemKeyAt(HimnoIdKey, lista) as (Int) -> Any
            val itemContentType = ItemContentTypeAt(DefaultItemContentType, lista)
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize().testTag("listaHimnos")) {
                // Item runs with sidebarItemContent as its receiver. Its index is always below
                // lista.size, and sidebarItemContent was remembered with that same lista as a key.
                items(count = lista.size, key = itemKey, contentType = itemContentType) { index ->
                    with(sidebarItemContent) { Item(index) }
                }
            }
            // Aligned to the end edge over the list and bound to the same listState, so dragging
            // it scrolls the list, and scrolling the list moves it.
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(listState),
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
            )

            // Drawn after the LazyColumn in the same Box, so the message sits over the empty list.
            // himnos and lista hold the same value in this composition.
            if (himnos.isEmpty()) {
                val mensaje = when {
                    isLoading -> null
                    total == 0 && loadError != null -> loadError
                    total == 0 -> "El catálogo está vacío. Pulsa «Sincronizar»."
                    filterMode == HimnoFilterMode.FAVORITOS && searchQuery.isBlank() ->
                        "Aún no tienes favoritos. Marca un himno con la estrella (Ctrl+D)."
                    else -> "Sin resultados para «$searchQuery»."
                }
                // A null message means loading, so the box shows a 28 dp spinner. Any text is
                // centred and kept 24 dp from the edges.
                Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    if (mensaje == null) {
                        CircularProgressIndicator(modifier = Modifier.size(28.dp))
                    } else {
                        Text(
                            text = mensaje,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}

/** Key of a sidebar row: the hymn's id, unique within the catalog. */
private object HimnoIdKey : (Any?) -> Any? {
    /**
     * The cast is not checked at compile time: every element of the list given to ItemKeyAt must
     * be a HimnoDisplayItem, and any other value, null included, makes it throw. LazyColumn
     * rejects two items with the same key, so two rows sharing one id would make the list fail.
     */
    override fun invoke(item: Any?): Any? = (item as HimnoDisplayItem).himno.id
}

/**
 * One row of the hymn list: number and name, the matching text when the search found it in the
 * lyrics, the favourite star and the «al culto» and «proyectar» actions.
 */
@Composable
fun HimnoItemRow(
    item: HimnoDisplayItem,
    isSelected: Boolean,
    searchQuery: String,
    onSelect: () -> Unit,
    onToggleFavorito: () -> Unit,
    onAgregarAlCulto: () -> Unit,
    onProyectar: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    val gold = CelesteTheme.colors.gold
    // Modifier order matters here. The outer padding leaves a gap between rows, clip and
    // background paint the rounded selection highlight, clickable keeps its ripple inside that
    // clip, and the last padding spaces the content within the highlight. Starting from SinFoco
    // keeps a clicked row from holding focus.
    Row(
        modifier = SinFoco
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (isSelected) colors.primaryContainer else Color.Transparent)
            .clickable(onClick = onSelect)
            .padding(start = 8.dp, top = 6.dp, bottom = 6.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The minimum of 40 dp gives a short number such as 7 the same badge width as longer ones,
        // so the titles line up. A number wider than that grows its badge.
        Box(
            modifier = Modifier
                .widthIn(min = 40.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(if (isSelected) colors.primary else colors.surfaceVariant)
                .padding(horizontal = 6.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            // The hymn id is shown as the hymn's number.
            Text(
                text = item.himno.id.toString(),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                color = if (isSelected) colors.onPrimary else colors.onSurfaceVariant
            )
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text whatever width the badge, the spacer and the three 34 dp
        // buttons leave, so a long title is cut with an ellipsis instead of pushing the buttons
        // out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = resaltar(item.himno.nombre, searchQuery, gold),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                color = if (isSelected) colors.onPrimaryContainer else colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Copied to a local so that the null check below can smart-cast it to String. A null
            // or blank snippet leaves the row at a single line.
            val snippet = item.snippet
            if (!snippet.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = resaltar(snippet, searchQuery, gold),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The icon and its description follow isFavorite, so a screen reader announces what a
        // click will do: remove when starred, add when not.
        IconButton(onClick = onToggleFavorito, modifier = SinFoco.size(34.dp)) {
            if (item.isFavorite) {
                Icon(Icons.Filled.Star, contentDescription = "Quitar de favoritos", tint = gold, modifier = Modifier.size(20.dp))
            } else {
                Icon(Icons.Outlined.StarBorder, contentDescription = "Marcar como favorito", tint = colors.onSurfaceVariant, modifier = Modifier.size(20.dp))
            }
        }
        // Same 34 dp size and SinFoco as the favourite button, so clicking it does not take focus.
        IconButton(onClick = onAgregarAlCulto, modifier = SinFoco.size(34.dp)) {
            Icon(Icons.AutoMirrored.Filled.PlaylistAdd, contentDescription = "Agregar al culto", tint = colors.onSurfaceVariant, modifier = Modifier.size(20.dp))
        }
        IconButton(onClick = onProyectar, modifier = SinFoco.size(34.dp)) {
            Icon(Icons.Default.Slideshow, contentDescription = "Proyectar", tint = colors.onSurfaceVariant, modifier = Modifier.size(20.dp))
        }
    }
}

/** Marks each case-insensitive occurrence of [query] in [text] in bold with the [accent] colour. */
private fun resaltar(text: String, query: String, accent: Color): AnnotatedString {
    // Trimmed so that spaces typed around the term do not stop a match. An empty result returns
    // the text without styling.
    val q = query.trim()
    if (q.isEmpty()) return AnnotatedString(text)
    // Example: text «Santo, santo» with query «santo». The first pass finds 0, appends nothing and
    // bolds «Santo», and start becomes 5. The second finds 7, appends «, » and bolds «santo», and
    // start becomes 12, which ends the loop.
    return buildAnnotatedString {
        var start = 0
        while (start < text.length) {
            // Because q is not empty, each match moves start forward by at least one character, so
            // the loop always ends.
            val found = text.indexOf(q, start, ignoreCase = true)
            if (found < 0) break
            append(text.substring(start, found))
            withStyle(SpanStyle(fontWeight = FontWeight.Bold, color = accent)) {
                // The bold span copies its characters from text, not from q, so a match keeps its
                // own capitals.
                append(text.substring(found, found + q.length))
            }
            start = found + q.length
        }
        // Appends what follows the last match, or the whole text when nothing matched and start is
        // still 0.
        append(text.substring(start))
    }
}
