/*
 * Shows a modal picker for choosing a background image, either for the service cover (Portada) or
 * for one slide (Slide). The caller supplies the resource list, the loading and error flags, the
 * current background id, the cache count and the offline sync state, and the dialog reports each
 * user action back through its callbacks instead of keeping state of its own. The body shows one
 * of three states: a spinner during a first load, an error or empty panel with a retry button, or
 * a grid. The grid starts with an «Estándar (plano)» card that selects null, followed by one card
 * per resource. Each thumbnail comes from an inline plp payload when it passes validation, and
 * otherwise is downloaded through descargarImagen.
 */
package com.welrevio.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrevio.core.api.RecursoDiapositivaItem
import com.welrevio.desktop.viewmodel.OfflineSyncState

/**
 * Every value shown comes from parameters, so the dialog only changes when the caller recomposes
 * it with new recursos, isLoading, errorMessage or offlineSyncState. Tapping a card calls only
 * onSelect. Whether the dialog then closes depends on what the caller does in onSelect or
 * onDismiss.
 */
@Composable
internal fun FondosEspecialesPickerDialog(
    request: FondoPickerRequest,
    recursos: List<RecursoDiapositivaItem>,
    isLoading: Boolean,
    errorMessage: String?,
    currentFondoId: String?,
    cachedImageCount: Int,
    isPortableMode: Boolean,
    offlineSyncState: OfflineSyncState,
    descargarImagen: suspend (String) -> ByteArray?,
    onSyncOffline: () -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
    onSelect: (id: String?, nombre: String?) -> Unit
) {
    // The three when expressions below have no else branch, so any new request kind must be
    // handled in all of them. Portada is matched by equality and Slide by type, because Slide
    // carries its own title and iconKey.
    val title = when (request) {
        FondoPickerRequest.Portada -> "Portada del Culto"
        is FondoPickerRequest.Slide -> "Imagen: ${request.title}"
    }
    val subtitle = when (request) {
        FondoPickerRequest.Portada -> "Elige la imagen de bienvenida para proyectar o generar PPTX. En «Estándar (plano)» proyecta bienvenida simple y en PPTX usa una aleatoria."
        is FondoPickerRequest.Slide -> "Elige una imagen para esta diapositiva o usa «Estándar (plano)» para mostrar ícono y texto clásico."
    }
    // The cover uses the theme primary colour, and each slide takes its colour from
    // getSpecialSlideAccentColor by iconKey. This accent tints the header icon, the spinner, the
    // selected borders and the selected labels.
    val accent = when (request) {
        FondoPickerRequest.Portada -> MaterialTheme.colorScheme.primary
        is FondoPickerRequest.Slide -> getSpecialSlideAccentColor(request.iconKey)
    }

    // The Cerrar button and a click outside the dialog both call onDismiss, so there is no
    // separate cancel path.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Cerrar")
            }
        },
        icon = {
            Icon(
                imageVector = Icons.Default.Image,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = accent
            )
        },
        title = {
            Text(title, fontWeight = FontWeight.Bold)
        },
        text = {
            Column {
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )

                Spacer(Modifier.height(10.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both the count and the mode come in as parameters. This line only formats
                    // them, for example "12 imágenes en caché • Local (PC)".
                    val modeTag = if (isPortableMode) "Portable (data)" else "Local (PC)"
                    Text(
                        text = "$cachedImageCount imágenes en caché • $modeTag",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The button is disabled while a sync is running, so this dialog cannot
                        // start a second sync on top of a running one.
                        val isSyncing = offlineSyncState is OfflineSyncState.Syncing
                        FilledTonalButton(
                            onClick = onSyncOffline,
                            modifier = Modifier.height(30.dp),
                            enabled = !isSyncing,
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                        ) {
                            if (isSyncing) {
                                CircularProgressIndicator(modifier = Modifier.size(13.dp), strokeWidth = 1.5.dp)
                                Spacer(Modifier.width(6.dp))
                                // Progress is shown as completed/total, for example 3/10. While
                                // total is still 0 the label falls back to generic text instead of
                                // showing 0/0.
                                val label = if (offlineSyncState.total > 0) "${offlineSyncState.completed}/${offlineSyncState.total}" else "Sincronizando..."
                                Text(label, fontSize = 11.sp)
                            } else {
                                Icon(Icons.Default.CloudDownload, contentDescription = null, modifier = Modifier.size(14.dp))
                                Spacer(Modifier.width(5.dp))
                                Text("Guardar offline", fontSize = 11.sp)
                            }
                        }

                        // Actualizar is disabled while loading, so repeated clicks cannot queue
                        // reloads from here. It calls the same onRetry as the Reintentar button in
                        // the empty panel.
                        TextButton(
                            onClick = onRetry,
                            modifier = Modifier.height(30.dp),
                            enabled = !isLoading,
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                        ) {
                            Text("Actualizar", fontSize = 11.sp)
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))

                // The order of the branches matters. When recursos is not empty, the grid wins
                // even while isLoading is true or errorMessage is set. A refresh therefore keeps
                // the old thumbnails visible, and an error message only appears once the list is
                // empty.
                when {
                    isLoading && recursos.isEmpty() -> {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(200.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(color = accent)
                        }
                    }
                    // When errorMessage is null, the panel falls back to "Sin fondos
                    // disponibles.", so an empty result and a failed load look the same apart from
                    // that text.
                    !isLoading && recursos.isEmpty() -> {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(200.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.Error,
                                contentDescription = null,
                                modifier = Modifier.size(28.dp),
                                tint = MaterialTheme.colorScheme.error
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = errorMessage ?: "Sin fondos disponibles.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                                textAlign = TextAlign.Center
                            )
                            Spacer(Modifier.height(8.dp))
                            TextButton(onClick = onRetry) { Text("Reintentar") }
                        }
                    }
                    else -> {
                        // Adaptive(132.dp) fits as many columns of at least 132dp as the width
                        // allows, counting the 8dp gaps. About 400dp of width gives 2 columns,
                        // because 3 columns would need 3×132+2×8 = 412dp. Height is held between
                        // 200 and 420dp, so a long list scrolls inside the grid instead of growing
                        // the dialog.
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(132.dp),
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 200.dp, max = 420.dp),
                            contentPadding = PaddingValues(vertical = 2.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // This card is always the first cell and has a fixed key. It counts as
                            // selected when currentFondoId is null or blank, so a blank id is
                            // treated the same as having no background. Choosing it calls
                            // onSelect(null, null).
                            item(key = "estandar-plano") {
                                EstandarPlanoCard(
                                    isSelected = currentFondoId.isNullOrBlank(),
                                    label = "Estándar (plano)",
                                    sublabel = if (request == FondoPickerRequest.Portada) "Bienvenidos simple" else "Ícono + texto",
                                    accent = accent,
                                    onClick = { onSelect(null, null) }
                                )
                            }
                            // The key joins safeId with the list index, so duplicate or empty ids
                            // still produce unique keys, which lazy grids require. The cost is
                            // that reordering the list changes keys, so an item's remembered
                            // state, such as a loaded image, can be rebuilt.
                            itemsIndexed(
                                recursos,
                                key = { index, recurso -> "recurso-${recurso.safeId}-$index" }
                            ) { _, recurso ->
                                val recId = recurso.safeId
                                // Selection is plain equality on safeId. If two resources share an
                                // id, both cards show as selected.
                                val isSelected = currentFondoId == recId
                                val shape = RoundedCornerShape(10.dp)

                                // These alphas and colours match the ones in EstandarPlanoCard, so
                                // change both places together to keep the plain card and resource
                                // cards looking alike.
                                val surfaceColor = if (isSelected) accent.copy(alpha = 0.10f) else MaterialTheme.colorScheme.surface
                                val borderColor = if (isSelected) accent.copy(alpha = 0.80f)
                                    else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f)

                                // Each selection is printed to standard output before being
                                // forwarded with the resource's safeId and safeNombre.
                                Surface(
                                    onClick = {
                                        println("[DEBUG_LOG][FondoPicker] Recurso seleccionado id=$recId nombre=${recurso.safeNombre}")
                                        onSelect(recId, recurso.safeNombre)
                                    },
                                    shape = shape,
                                    color = surfaceColor,
                                    border = BorderStroke(1.dp, borderColor)
                                ) {
                                    Column(
                                        modifier = Modifier.padding(6.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .height(66.dp)
                                                .clip(RoundedCornerShape(8.dp))
                                                .background(MaterialTheme.colorScheme.surfaceVariant),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            // An inline plp payload is used only when it is
                                            // non-blank and isValidImagePayload accepts it. A
                                            // payload that fails the check falls back to
                                            // RemoteImage on effectiveThumbnail, with no error
                                            // shown.
                                            val plp = recurso.plp?.takeIf { it.isNotBlank() }
                                                ?.takeIf { isValidImagePayload(it) }
                                            if (plp != null) {
                                                RemoteImageFromPlp(plp, modifier = Modifier.fillMaxSize().padding(3.dp))
                                            } else {
                                                // The download function is passed straight through
                                                // from the caller, so how images are fetched and
                                                // cached is decided outside this dialog.
                                                RemoteImage(
                                                    url = recurso.effectiveThumbnail,
                                                    contentDescription = recurso.safeNombre,
                                                    modifier = Modifier.fillMaxSize().padding(3.dp),
                                                    descargarBytes = descargarImagen
                                                )
                                            }
                                        }

                                        Spacer(Modifier.height(6.dp))

                                        // softWrap = false together with maxLines = 1 and Ellipsis
                                        // keeps every resource name on one line, so all cards
                                        // share the same height in the grid.
                                        Text(
                                            text = recurso.safeNombre,
                                            color = if (isSelected) accent else MaterialTheme.colorScheme.onSurface,
                                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                                            overflow = TextOverflow.Ellipsis,
                                            softWrap = false,
                                            maxLines = 1,
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    )
}

/**
 * Draws the «Estándar (plano)» choice with the same geometry as a resource card: 10dp outer shape,
 * 6dp padding and a 66dp preview box. It keeps the grid rows even and shows an AutoAwesome icon
 * and a sublabel where a thumbnail would be.
 */
@Composable
private fun EstandarPlanoCard(
    isSelected: Boolean,
    label: String,
    sublabel: String,
    accent: Color,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(10.dp)
    // Selected means a 10% accent fill and an 80% accent border; otherwise the card uses the
    // surface colour with a faint outline. These values must match the resource cards in
    // FondosEspecialesPickerDialog.
    val surfaceColor = if (isSelected) accent.copy(alpha = 0.10f) else MaterialTheme.colorScheme.surface
    val borderColor = if (isSelected) accent.copy(alpha = 0.80f)
        else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f)

    Surface(
        onClick = onClick,
        shape = shape,
        color = surfaceColor,
        border = BorderStroke(1.dp, borderColor)
    ) {
        Column(modifier = Modifier.padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(66.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                // The sublabel is "Bienvenidos simple" for the cover and "Ícono + texto" for
                // slides, set by the caller. At 9sp it fits under the 20dp icon inside the 66dp
                // box.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        imageVector = Icons.Default.AutoAwesome,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = accent
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = sublabel,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 9.sp
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            // Unlike the resource name, this text does not set softWrap = false, but maxLines = 1
            // with Ellipsis still keeps the label to a single line.
            Text(
                text = label,
                color = if (isSelected) accent else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
