package com.welrevio.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.welrevio.core.api.RecursoDiapositivaItem
import com.welrevio.core.model.LiturgiaItem

// placeholder until issue 8 lands
@Composable
fun LiturgiaItemCard(
    index: Int,
    item: LiturgiaItem,
    isFirst: Boolean,
    isLast: Boolean,
    recursoEspecial: RecursoDiapositivaItem?,
    descargarImagen: suspend (String) -> ByteArray?,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onEncargadoChange: (String?) -> Unit,
    onFetchRecursos: () -> Unit,
    onSelectFondoEspecial: () -> Unit,
    onRemove: () -> Unit
) {
}

// placeholder until issue 8 lands
@Composable
fun FondoEspecialContenido(
    recurso: RecursoDiapositivaItem,
    seleccionado: Boolean,
    accent: Color,
    descargarImagen: (RecursoDiapositivaItem, (Boolean, String) -> Unit) -> Unit
) {
}

// placeholder until issue 8 lands
internal fun abrirFondoPicker(
    onFetchRecursos: (String, String) -> Unit,
    fondoPicker: MutableState<FondoPickerRequest?>,
    request: FondoPickerRequest
) {
}

// placeholder until issue 8 lands
@Composable
fun RemoteImageFromPlp(plp: String, modifier: Modifier = Modifier) {
}

// placeholder until issue 8 lands
fun isValidImagePayload(payload: String): Boolean = false
