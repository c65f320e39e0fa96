/*
 * Builds the operator console for a running projection: a control bar, a large preview of what the
 * audience sees, a smaller preview of the next slide, the projection window switch, the output
 * display picker and a scrolling strip of thumbnails. All shown state comes from view-model flows
 * collected as Compose state. Buttons call view-model methods rather than changing local copies,
 * so a new slide index or blackout flag only appears after the flow emits and the view recomposes.
 * The current index drives both previews, the enabled state of the navigation buttons, the
 * thumbnail highlight and the strip's auto-scroll. SlideThumbnailCard draws one strip entry and
 * reports clicks only through its onClick callback.
 */
package com.welrevio.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrevio.desktop.projection.ProjectionSlide
import com.welrevio.desktop.viewmodel.DesktopViewModel

/**
 * Consola del operador (proyección sin pantalla completa en la app): lo que ve el público, la
 * siguiente diapositiva, la tira de miniaturas, blackout, detener, la ventana de proyección y la
 * pantalla de salida.
 */
@Composable
fun PresenterConsoleView(viewModel: DesktopViewModel) {
    val slides by viewModel.projectionSlides.collectAsState()
    val currentIndex by viewModel.currentSlideIndex.collectAsState()
    val isBlackout by viewModel.isBlackout.collectAsState()
    val isExternalWindowActive by viewModel.isExternalWindowActive.collectAsState()
    val availableDisplays by viewModel.availableDisplays.collectAsState()
    val selectedDisplay by viewModel.selectedDisplay.collectAsState()
    // Keyed on viewModel, so the same bound reference is reused across recompositions and rebuilt
    // only when a different view model is passed; both previews share it.
    val loadImageBytes = remember(viewModel) { viewModel::descargarThumbnail }
    // Remembered so its identity stays stable; it is a key of the remembered itemContent further
    // down, and a fresh lambda on every recomposition would rebuild that content each time.
    val onSelectSlide = remember(viewModel) { { index: Int -> viewModel.setSlideIndex(index) } }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Barra de control
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Consola de Operador", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // The counter is one-based: index 0 of 5 slides reads "Diapositiva 1 de 5"; an
                // empty list shows the placeholder instead of "1 de 0".
                Text(
                    if (slides.isEmpty()) "Sin diapositivas" else "Diapositiva ${currentIndex + 1} de ${slides.size}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.weight(1f))
                // Disabled at index 0, so prevSlide is never triggered from the first slide
                // through this button.
                OutlinedButton(onClick = { viewModel.prevSlide() }, enabled = currentIndex > 0, modifier = SinFoco) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    Text("Anterior", modifier = Modifier.padding(start = 6.dp))
                }
                // Enabled only while a later slide exists: with 5 slides it turns off at index 4,
                // and with an empty list slides.size - 1 is -1, so it stays disabled.
                OutlinedButton(onClick = { viewModel.nextSlide() }, enabled = currentIndex < slides.size - 1, modifier = SinFoco) {
                    Text("Siguiente", modifier = Modifier.padding(end = 6.dp))
                    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null)
                }
                // While blackout is active the button switches to the error-container colours and
                // its label changes, so the operator can see the state the audience is in.
                FilledTonalButton(
                    onClick = { viewModel.toggleBlackout() },
                    modifier = SinFoco,
                    colors = if (isBlackout) ButtonDefaults.filledTonalButtonColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer
                    ) else ButtonDefaults.filledTonalButtonColors()
                ) {
                    Icon(Icons.Default.VisibilityOff, contentDescription = null)
                    Text(if (isBlackout) "Quitar blackout (B)" else "Blackout (B)", modifier = Modifier.padding(start = 6.dp))
                }
                Button(
                    onClick = { viewModel.stopProjection() },
                    modifier = SinFoco,
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) {
                    Icon(Icons.Default.Stop, contentDescription = null)
                    Text("Detener (ESC)", modifier = Modifier.padding(start = 6.dp))
                }
            }

            // Weight 1f gives this row all the height left between the control bar and the
            // thumbnail strip; inside it the preview columns split the width 2 to 1.
            Row(modifier = Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Lo que ve el público, con el aviso de blackout y los avisos de imagen sin caché
                Column(modifier = Modifier.weight(2f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("En pantalla", style = MaterialTheme.typography.labelLarge)
                    // getOrNull yields null instead of throwing when currentIndex is outside the
                    // list, for example when the list is empty. isBlackout is passed through, so
                    // this preview matches the projected output, at 0.6 font scale.
                    ProjectionSlideContent(
                        slide = slides.getOrNull(currentIndex),
                        modifier = Modifier.weight(1f, fill = false).aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp)),
                        isBlackout = isBlackout,
                        fontSizeScale = 0.6f,
                        isOperatorPreview = true,
                        loadImageBytes = loadImageBytes
                    )
                }
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Siguiente", style = MaterialTheme.typography.labelLarge)
                    // Shows the slide at currentIndex + 1; on the last slide getOrNull returns
                    // null. No isBlackout is passed, so blackout does not darken this preview.
                    ProjectionSlideContent(
                        slide = slides.getOrNull(currentIndex + 1),
                        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp)),
                        fontSizeScale = 0.4f,
                        isOperatorPreview = true,
                        loadImageBytes = loadImageBytes
                    )
                    HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))
                    // Ventana de proyección en la pantalla elegida
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Ventana de proyección", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                        // checked mirrors the view-model flag. onCheckedChange ignores the new
                        // value and calls toggleExternalWindow. The switch stays disabled until an
                        // output display is selected.
                        Switch(
                            checked = isExternalWindowActive,
                            onCheckedChange = { viewModel.toggleExternalWindow() },
                            modifier = SinFoco,
                            enabled = selectedDisplay != null
                        )
                    }
                    Text("Pantalla de salida", style = MaterialTheme.typography.labelLarge)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The menu's open state is local to this composable and is kept only in
                        // remember, not in the view model.
                        var menuAbierto by remember { mutableStateOf(false) }
                        Box(modifier = Modifier.weight(1f)) {
                            // Disabled when no displays were detected; its label is the selected
                            // display's description, or the placeholder when nothing is selected.
                            OutlinedButton(
                                onClick = { menuAbierto = true },
                                enabled = availableDisplays.isNotEmpty(),
                                modifier = SinFoco.fillMaxWidth()
                            ) {
                                Text(
                                    selectedDisplay?.description ?: "Sin pantallas detectadas",
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            // Choosing an entry hands the display to selectDisplay and closes the
                            // menu in the same click; dismissing outside only closes it.
                            DropdownMenu(expanded = menuAbierto, onDismissRequest = { menuAbierto = false }) {
                                availableDisplays.forEach { display ->
                                    DropdownMenuItem(
                                        text = { Text(display.description) },
                                        onClick = {
                                            viewModel.selectDisplay(display)
                                            menuAbierto = false
                                        }
                                    )
                                }
                            }
                        }
                        // Asks the view model to detect displays again; the list and the selection
                        // reach this view through the collected flows.
                        IconButton(onClick = { viewModel.refreshDisplays() }, modifier = SinFoco) {
                            Icon(Icons.Default.Refresh, contentDescription = "Detectar pantallas")
                        }
                    }
                }
            }

            // Tira de miniaturas: itemsIndexed(slides, key = …) { index, slide -> SlideThumbnailCard(…) }
            val listState = rememberLazyListState()
            // Keyed on currentIndex and slides.size, so any change restarts the effect and cancels
            // a scroll still animating. The indices check skips scrolling when the list is empty
            // or the index lies past its end, for example after the list shrank.
            LaunchedEffect(currentIndex, slides.size) {
                if (currentIndex in slides.indices) listState.animateScrollToItem(currentIndex)
            }
            // Each item's key is its position in the list; the key and content-type lambdas are
            // rebuilt only when the slides list changes.
            val itemKey = remember(slides) { SlideItemKeyLambda({ index: Int, _: ProjectionSlide -> index }, slides) }
            val itemContentType = remember(slides) { SlideItemContentTypeLambda(slides) }
            // Also keyed on currentIndex, so the item content is rebuilt when the selection moves
            // and the highlighted thumbnail follows the index.
            val itemContent = remember(slides, currentIndex, onSelectSlide) { SlideItemLambda(slides, currentIndex, onSelectSlide) }
            // One item is created per slide, using the key, content-type and content lambdas
            // remembered above.
            LazyRow(state = listState, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
                items(slides.size, itemKey, itemContentType, itemContent as @Composable LazyItemScope.(Int) -> Unit)
            }
        }
    }
}

/** Miniatura de una diapositiva en la tira de la consola; la seleccionada lleva borde de color. */
@Composable
fun SlideThumbnailCard(slide: ProjectionSlide, index: Int, isSelected: Boolean, onClick: () -> Unit) {
    // For a hymn the detail is the first non-blank line, trimmed: a text "\n  Santo\nmás" gives
    // "Santo", and an all-blank text gives "". A cover slide shows nothing. A special slide shows
    // "Dirige: " plus encargado when that is non-null, otherwise slideDescription. Because this
    // when has no else branch, a new slide type needs its own branch here.
    val detalle = when (slide) {
        is ProjectionSlide.HimnoSlide -> slide.texto.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: ""
        is ProjectionSlide.PortadaSlide -> ""
        is ProjectionSlide.SpecialSlide -> slide.encargado?.let { "Dirige: $it" } ?: slide.slideDescription
    }
    // The fixed 190 by 104 dp size keeps every strip item the same size. Only the selected card
    // gets primaryContainer colours and a 2 dp primary border.
    Card(
        onClick = onClick,
        modifier = SinFoco.width(190.dp).height(104.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
        ),
        border = if (isSelected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null
    ) {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = RoundedCornerShape(4.dp), color = MaterialTheme.colorScheme.primary) {
                    // The badge number is one-based, so it matches the counter in the control bar.
                    Text(
                        "${index + 1}",
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp)
                    )
                }
                // Title and subtitle are cut to one line with an ellipsis so long names do not
                // grow the fixed-height card.
                Text(
                    slide.title,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 6.dp)
                )
            }
            Text(slide.subtitle, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The detail may take two lines; anything longer is ellipsized within the card's fixed
            // height.
            Text(detalle, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
