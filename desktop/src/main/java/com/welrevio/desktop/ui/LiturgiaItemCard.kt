/*
 * Draws one entry of the service order as a card. The first row shows the entry's 1-based
 * position, an icon and accent colour, its title and a subtitle, and move-up, move-down and remove
 * buttons. The icon and accent come from the special slide's iconKey, or are a music note and the
 * primary colour for a hymn. The second row holds the editable «Dirige» field and, for special
 * slides only, a background thumbnail and an «Estándar» button. The card keeps only the text being
 * typed: every change leaves through a callback, and the caller supplies the position flags, the
 * resolved resource and the image loader.
 */
package com.welrevio.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrevio.core.api.RecursoDiapositivaItem
import com.welrevio.core.model.LiturgiaItem

/**
 * Una parte del orden del culto: número, título, quién dirige, el fondo de una diapositiva
 * especial (miniatura que abre el selector, y «Estándar» para volver al plano), mover y quitar.
 */
@Composable
fun LiturgiaItemCard(
    index: Int,
    item: LiturgiaItem,
    isFirst: Boolean,
    isLast: Boolean,
    recursoEspecial: RecursoDiapositivaItem? = null,
    descargarImagen: suspend (String) -> ByteArray? = { null },
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onEncargadoChange: (String) -> Unit,
    onFetchRecursos: () -> Unit,
    onSelectFondoEspecial: () -> Unit = {},
    onRemove: () -> Unit,
) {
    // as? gives null for a hymn entry, so especial also works as the special-slide flag for the
    // icon, the accent and the background controls.
    val especial = item as? LiturgiaItem.SpecialSlideItem
    // The accent tints the icon and the thumbnail border.
    val accent = especial?.let { getSpecialSlideAccentColor(it.specialSlide.iconKey) }
        ?: MaterialTheme.colorScheme.primary

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // index is 0-based, so the first entry shows 1. The fixed 22 dp width lines up the
                // icons across cards.
                Text(
                    text = "${index + 1}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.width(22.dp)
                )
                Icon(
                    imageVector = especial?.let { getSpecialSlideIcon(it.specialSlide.iconKey) } ?: Icons.Default.MusicNote,
                    contentDescription = null,
                    tint = accent
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = item.title,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // This when has no else, so it compiles only because it covers every
                    // LiturgiaItem subtype, and a new subtype needs a branch here. A hymn with 4
                    // hojas reads «Himno • 4 estrofas».
                    Text(
                        text = when (item) {
                            is LiturgiaItem.SpecialSlideItem -> item.specialSlide.description
                            is LiturgiaItem.HimnoItem -> "Himno • ${item.himno.hojas.size} estrofas"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The caller decides the ends: the first card cannot move up, the last cannot move
                // down, and a card that is alone has both buttons disabled.
                IconButton(onClick = onMoveUp, enabled = !isFirst) {
                    Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Subir")
                }
                IconButton(onClick = onMoveDown, enabled = !isLast) {
                    Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Bajar")
                }
                // Removal happens on the first click, with no confirmation in this card.
                IconButton(onClick = onRemove) {
                    Icon(Icons.Default.Delete, contentDescription = "Quitar del culto", tint = MaterialTheme.colorScheme.error)
                }
            }

            // The 66 dp start matches the first row (22 dp number, 10 dp gap, 24 dp icon at its
            // default size, 10 dp gap), so the field lines up under the title.
            Row(
                modifier = Modifier.padding(start = 66.dp, end = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Local copy so typing is not disturbed while the order round-trips the repository.
                var encargado by remember(item.instanceId) { mutableStateOf(item.encargado.orEmpty()) }
                // The field writes the local copy first and then reports the change. While
                // instanceId stays the same, it keeps its own text and does not take up later
                // item.encargado values.
                OutlinedTextField(
                    value = encargado,
                    onValueChange = {
                        encargado = it
                        onEncargadoChange(it)
                    },
                    label = { Text("Dirige") },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )

                // especial is a local val, so inside this block it is smart-cast to
                // SpecialSlideItem.
                if (especial != null) {
                    // The 96 × 54 dp size is a 16:9 frame. The semantics label gives the
                    // image-only button a name, and a press calls onFetchRecursos.
                    Surface(
                        onClick = onFetchRecursos,
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        border = BorderStroke(1.dp, accent.copy(alpha = 0.6f)),
                        modifier = Modifier.size(width = 96.dp, height = 54.dp)
                            .semantics { contentDescription = "Elegir fondo" }
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // Priority: a resolved resource shows its thumbnail; otherwise a
                            // chosen fondo that is not yet loaded shows as text; otherwise a
                            // placeholder is drawn.
                            when {
                                // descargarImagen defaults to a loader that returns null for every
                                // url.
                                recursoEspecial != null -> RemoteImage(
                                    url = recursoEspecial.effectiveThumbnail,
                                    contentDescription = recursoEspecial.displayName,
                                    modifier = Modifier.fillMaxSize(),
                                    descargarBytes = descargarImagen
                                )
                                // The chosen background is not loaded yet: show its id.
                                especial.fondo != null -> Text(especial.fondo.orEmpty(), fontSize = 10.sp, maxLines = 2)
                                else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Icon(Icons.Default.Image, null, tint = accent, modifier = Modifier.size(18.dp))
                                    Text("Fondo", fontSize = 10.sp)
                                }
                            }
                        }
                    }
                    // Enabled only while a fondo is set. With none, the entry already has the
                    // plain background this button returns to.
                    TextButton(onClick = onSelectFondoEspecial, enabled = especial.fondo != null) {
                        Text("Estándar")
                    }
                }
            }
        }
    }
}
