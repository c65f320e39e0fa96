/*
 * Builds the liturgical generator tab, with the order of service on the left and the cover and
 * PowerPoint cards on the right. One remembered picker request is shared by the row content and
 * the cover card. Setting it through abrirFondoPicker opens FondoPickerHost, and the dialog's
 * dismiss clears it. Generating a PPTX goes from a save dialog to the view model, and
 * GenerationStateDialog follows the view model's generation state to show progress, the result or
 * the error.
 */
package com.welrevio.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welrevio.core.api.SlideResourceSpecs
import com.welrevio.core.model.LiturgiaItem
import com.welrevio.core.model.SpecialSlides
import com.welrevio.desktop.viewmodel.DesktopViewModel
import com.welrevio.desktop.viewmodel.GenerationState
import java.awt.Desktop
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * Pestaña «Generador litúrgico»: el orden del culto, la portada y los fondos, y el PowerPoint.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GeneradorLiturgicoView(viewModel: DesktopViewModel) {
    // Each collected flow recomposes the tab when the view model emits a new value.
    val listaCulto by viewModel.listaCulto.collectAsState()
    val recursosDiapositivas by viewModel.recursosDiapositivas.collectAsState()
    val selectedPortada by viewModel.selectedPortada.collectAsState()
    val selectedPortadaThumbnail by viewModel.selectedPortadaThumbnail.collectAsState()
    val includePortada by viewModel.includePortadaInProjection.collectAsState()
    val aspectRatio16x9 by viewModel.aspectRatio16x9.collectAsState()

    // A null value means no picker is open. Holding it here lets the rows, the cover card and the
    // host below read and write the same request.
    val fondoPicker = remember { mutableStateOf<FondoPickerRequest?>(null) }
    // The suspend loader is remembered per view model, so the cover card, the rows and the picker
    // dialog all receive the same instance.
    val descargarImagen: suspend (String) -> ByteArray? = remember(viewModel) { { url -> viewModel.descargarThumbnail(url) } }
    // The row content is rebuilt only when the view model, the list or the resource map changes.
    // Its other inputs are themselves remembered, so they keep their identity.
    val rowContent = remember(viewModel, listaCulto, recursosDiapositivas) {
        LiturgiaItemContent(
            listaCulto,
            recursosDiapositivas,
            listaCulto,
            descargarImagen,
            viewModel::moverItemCulto,
            viewModel::actualizarEncargado,
            viewModel::fetchRecursosDiapositivas,
            viewModel::seleccionarFondoEspecial,
            viewModel::removerItemDeCulto,
            fondoPicker
        )
    }

    Row(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Orden del Culto", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    // Handles the singular: 1 gives "1 parte", while 0 or 3 give "0 partes" or "3
                    // partes".
                    Text(
                        if (listaCulto.size == 1) "1 parte" else "${listaCulto.size} partes",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                OutlinedButton(onClick = viewModel::cargarPlantillaDominical) {
                    Icon(Icons.Default.AutoAwesome, null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Plantilla dominical")
                }
                // Clearing is disabled while the list is already empty.
                TextButton(onClick = viewModel::limpiarListaCulto, enabled = listaCulto.isNotEmpty()) {
                    Icon(Icons.Default.DeleteSweep, null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Vaciar")
                }
                Button(onClick = { viewModel.startCultoProjection() }) {
                    Icon(Icons.Default.Slideshow, null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Proyectar culto")
                }
            }
            Spacer(Modifier.height(8.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip is shown for each special slide in SpecialSlides.ALL. Tapping a chip
                // appends that slide to the order, and its icon and tint come from the slide's
                // iconKey.
                SpecialSlides.ALL.forEach { slide ->
                    AssistChip(
                        onClick = { viewModel.agregarEspecialAListaCulto(slide) },
                        label = { Text(slide.title) },
                        leadingIcon = {
                            Icon(
                                getSpecialSlideIcon(slide.iconKey),
                                contentDescription = null,
                                tint = getSpecialSlideAccentColor(slide.iconKey),
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            // In both branches weight(1f) gives the remaining height of the column to the empty
            // message or to the list.
            if (listaCulto.isEmpty()) {
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(
                        "El orden del culto está vacío.\nAgrega himnos desde el Himnario o partes especiales con los botones de arriba.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // No keys: with keys, moving the first visible part would scroll the list to follow it.
                    items(listaCulto.size) { index ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The row content receives the item scope and the part index, so it
                            // can read the part at that position.
                            Box(modifier = Modifier.weight(1f)) { rowContent(this@items, index) }
                            // Each row can start the projection from its own part rather than from
                            // the beginning.
                            IconButton(onClick = { proyectarDesde(viewModel, index) }) {
                                Icon(Icons.Default.PlayArrow, contentDescription = "Proyectar desde aquí")
                            }
                        }
                    }
                }
            }
        }

        Column(
            modifier = Modifier.width(320.dp).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // This is null when no cover is chosen. Otherwise it shows the cover's display name
            // from the cached cover resources, falling back to the raw id: id "abc" with nothing
            // cached shows "abc".
            val portadaNombre = selectedPortada?.let { id ->
                SlideResourceSpecs.findRecurso(recursosDiapositivas[SlideResourceSpecs.PORTADA.cacheKey].orEmpty(), id)
                    ?.displayName ?: id
            }
            // Choosing a cover goes through abrirFondoPicker, which fetches the cover resources
            // and then opens the picker with the Portada request.
            PortadaCard(
                thumbnail = selectedPortadaThumbnail,
                nombre = portadaNombre,
                includePortada = includePortada,
                descargarImagen = descargarImagen,
                onElegir = {
                    abrirFondoPicker(viewModel::fetchRecursosDiapositivas, fondoPicker, FondoPickerRequest.Portada)
                },
                onIncludeChange = viewModel::setIncludePortadaInProjection
            )
            // A cancelled save dialog yields null, so generation starts only after a file is
            // approved.
            PowerPointCard(
                aspectRatio16x9 = aspectRatio16x9,
                onAspectRatioChange = viewModel::setAspectRatio16x9,
                onGenerar = { elegirArchivoPptx(viewModel)?.let { viewModel.generarPresentacionPptx(it) } }
            )
        }
    }

    // The host is composed only while a request is set, so clearing the state closes the dialog.
    fondoPicker.value?.let { request -> FondoPickerHost(viewModel, request, fondoPicker, descargarImagen) }
    // The generation dialog is always composed and shows nothing while the state is Idle.
    GenerationStateDialog(viewModel)
}

/** Proyecta el culto empezando por la primera diapositiva de la parte [index]. */
private fun proyectarDesde(viewModel: DesktopViewModel, index: Int) {
    // The projection is started first so that the slide list below reflects the current order of
    // service.
    viewModel.startCultoProjection()
    // The lookup reads projectionSlides.value straight after the start call, so it matches the new
    // slides only if that list is already rebuilt by then. If no slide has itemIndexInCulto equal
    // to index, indexOfFirst yields -1 and that value is passed on.
    viewModel.setSlideIndex(viewModel.projectionSlides.value.indexOfFirst { it.itemIndexInCulto == index })
}

/**
 * Wraps the picker dialog with the data for one section. It reads the resources, loading flags and
 * errors under a single cache key and routes the selection to the cover or to a special slide.
 */
@Composable
private fun FondoPickerHost(
    viewModel: DesktopViewModel,
    request: FondoPickerRequest,
    fondoPicker: androidx.compose.runtime.MutableState<FondoPickerRequest?>,
    descargarImagen: suspend (String) -> ByteArray?,
) {
    val recursosDiapositivas by viewModel.recursosDiapositivas.collectAsState()
    val loadingKeys by viewModel.recursosLoadingKeys.collectAsState()
    val errors by viewModel.recursosErrors.collectAsState()
    val cachedImageCount by viewModel.cachedImageCount.collectAsState()
    val offlineSyncState by viewModel.offlineSyncState.collectAsState()
    val selectedPortada by viewModel.selectedPortada.collectAsState()
    val listaCulto by viewModel.listaCulto.collectAsState()

    // The same key indexes the resource map, the loading set and the error map. The cover uses the
    // PORTADA cache key and a slide uses its slideId as a string.
    val key = fondoPickerCacheKey(request)
    // A section that has not been fetched yet gives an empty list instead of null.
    val recursos = recursosDiapositivas[key].orEmpty()
    FondosEspecialesPickerDialog(
        request = request,
        recursos = recursos,
        isLoading = key in loadingKeys,
        errorMessage = errors[key],
        currentFondoId = when (request) {
            // For a slide, the current background is read from the matching SpecialSlideItem by
            // instanceId. It is null if that part is no longer in the list.
            FondoPickerRequest.Portada -> selectedPortada
            is FondoPickerRequest.Slide -> listaCulto.filterIsInstance<LiturgiaItem.SpecialSlideItem>()
                .find { it.instanceId == request.instanceId }?.fondo
        },
        cachedImageCount = cachedImageCount,
        isPortableMode = viewModel.isPortableMode,
        offlineSyncState = offlineSyncState,
        descargarImagen = descargarImagen,
        onSyncOffline = viewModel::sincronizarFondosOffline,
        onRetry = { abrirFondoPicker(viewModel::fetchRecursosDiapositivas, fondoPicker, request) },
        onDismiss = { fondoPicker.value = null },
        onSelect = { id, _ ->
            when (request) {
                // The dialog reports the name second; the cover keeps the thumbnail URL instead.
                FondoPickerRequest.Portada ->
                    viewModel.seleccionarPortada(id, SlideResourceSpecs.findRecurso(recursos, id)?.effectiveThumbnail)
                is FondoPickerRequest.Slide -> viewModel.seleccionarFondoEspecial(request.instanceId, id)
            }
        }
    )
}

/**
 * Both the 16:9 preview surface and the Cambiar button call onElegir, so either one opens the
 * cover picker.
 */
@Composable
private fun PortadaCard(
    thumbnail: String?,
    nombre: String?,
    includePortada: Boolean,
    descargarImagen: suspend (String) -> ByteArray?,
    onElegir: () -> Unit,
    onIncludeChange: (Boolean) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Portada del Culto", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Surface(
                onClick = onElegir,
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                    .semantics { contentDescription = "Elegir portada" }
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // Without a thumbnail the card shows a placeholder instead of an image.
                    if (thumbnail != null) {
                        RemoteImage(
                            url = thumbnail,
                            contentDescription = nombre,
                            modifier = Modifier.fillMaxSize(),
                            descargarBytes = descargarImagen
                        )
                    } else {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(Icons.Default.AutoAwesome, null, tint = MaterialTheme.colorScheme.primary)
                            Text("Bienvenidos simple", style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null name means no cover is chosen and the plain default is named instead.
                Text(
                    nombre ?: "Estándar (plano)",
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = onElegir) { Text("Cambiar") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Incluir portada al proyectar", modifier = Modifier.weight(1f))
                Switch(checked = includePortada, onCheckedChange = onIncludeChange)
            }
        }
    }
}

/**
 * The two chips show one boolean: 16:9 is selected when it is true and 4:3 when it is false. Each
 * click sets an explicit value, so clicking the chip that is already selected leaves the format
 * unchanged.
 */
@Composable
private fun PowerPointCard(
    aspectRatio16x9: Boolean,
    onAspectRatioChange: (Boolean) -> Unit,
    onGenerar: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("PowerPoint", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Formato", modifier = Modifier.weight(1f))
                FilterChip(selected = aspectRatio16x9, onClick = { onAspectRatioChange(true) }, label = { Text("16:9") })
                FilterChip(selected = !aspectRatio16x9, onClick = { onAspectRatioChange(false) }, label = { Text("4:3") })
            }
            Button(onClick = onGenerar, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Default.FileDownload, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Generar PPTX")
            }
        }
    }
}

/** Diálogo de guardado con el nombre sugerido en la última carpeta usada; null si se cancela. */
private fun elegirArchivoPptx(viewModel: DesktopViewModel): File? {
    // The chooser opens in the last save directory. The suggested file is built from
    // currentDirectory, which is the folder the chooser actually settled on.
    val chooser = JFileChooser(viewModel.lastSaveDirectory()).apply {
        dialogTitle = "Guardar presentación"
        fileFilter = FileNameExtensionFilter("Presentación de PowerPoint (*.pptx)", "pptx")
        selectedFile = File(currentDirectory, viewModel.defaultPptxFileName())
    }
    // Passing null opens the dialog with no parent window. Cancelling, or any result other than
    // approval, returns null.
    if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
    val file = chooser.selectedFile ?: return null
    // The extension is added only when it is missing: "culto" becomes "culto.pptx", while
    // "Culto.PPTX" is kept as typed because the check ignores case.
    return if (file.name.endsWith(".pptx", ignoreCase = true)) file else File(file.parentFile, file.name + ".pptx")
}

@Composable
private fun GenerationStateDialog(viewModel: DesktopViewModel) {
    val state by viewModel.generationState.collectAsState()
    // The when covers every generation state, and each non-idle state maps to its own dialog.
    when (val current = state) {
        GenerationState.Idle -> Unit
        is GenerationState.Generating -> AlertDialog(
            onDismissRequest = {},
            title = { Text("Generando presentación") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The bar is indeterminate, because only a message is shown and no progress
                    // fraction is given.
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    Text(current.message)
                }
            },
            confirmButton = { TextButton(onClick = viewModel::cancelGeneration) { Text("Cancelar") } }
        )
        is GenerationState.Success -> AlertDialog(
            onDismissRequest = viewModel::dismissGenerationState,
            title = { Text("Presentación lista") },
            text = { Text(current.message) },
            confirmButton = { TextButton(onClick = viewModel::dismissGenerationState) { Text("Cerrar") } },
            dismissButton = {
                if (Desktop.isDesktopSupported()) {
                    // The button is offered only when java.awt.Desktop is supported on this
                    // system, because mostrarEnCarpeta relies on it.
                    TextButton(onClick = { mostrarEnCarpeta(current.file) }) { Text("Mostrar en Carpeta") }
                }
            }
        )
        is GenerationState.Error -> AlertDialog(
            onDismissRequest = viewModel::dismissGenerationState,
            title = { Text("No se pudo generar la presentación") },
            text = { Text(current.message) },
            confirmButton = { TextButton(onClick = viewModel::dismissGenerationState) { Text("Cerrar") } }
        )
    }
}

/** Abre la carpeta del archivo generado (o lo señala, donde el sistema lo permite). */
private fun mostrarEnCarpeta(file: File) {
    // Any failure from the desktop calls is caught by runCatching and dropped without feedback.
    val desktop = Desktop.getDesktop()
    runCatching {
        // Where browsing a file's folder is supported the file itself is pointed out. Otherwise
        // the parent folder is opened, using the absolute path so that a relative file still has a
        // parent.
        if (desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
            desktop.browseFileDirectory(file)
        } else {
            file.absoluteFile.parentFile?.let { desktop.open(it) }
        }
    }
}
