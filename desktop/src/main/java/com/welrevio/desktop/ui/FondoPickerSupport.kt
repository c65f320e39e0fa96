package com.welrevio.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.welrevio.core.api.RecursoDiapositivaItem
import com.welrevio.core.api.SlideResourceSpecs
import java.io.File
import java.util.Base64
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Abre el selector de fondos: pide al servidor los fondos de la sección (la portada, o la
 * diapositiva especial por su id y su iconKey) y luego muestra el diálogo.
 */
internal fun abrirFondoPicker(
    onFetchRecursos: (String, String) -> Unit,
    fondoPicker: MutableState<FondoPickerRequest?>,
    request: FondoPickerRequest,
) {
    when (request) {
        FondoPickerRequest.Portada ->
            SlideResourceSpecs.PORTADA.let { onFetchRecursos(it.codigo.orEmpty(), it.categoria.orEmpty()) }
        is FondoPickerRequest.Slide -> onFetchRecursos(request.slideId.toString(), request.iconKey)
    }
    fondoPicker.value = request
}

/** Clave de la sección de [request] en los mapas de fondos del view model (recursos, carga, errores). */
internal fun fondoPickerCacheKey(request: FondoPickerRequest): String = when (request) {
    FondoPickerRequest.Portada -> SlideResourceSpecs.PORTADA.cacheKey
    is FondoPickerRequest.Slide -> request.slideId.toString()
}

/**
 * Una miniatura de fondo con su nombre (la misma tarjeta que [FondoEspecialItem]). El cargador
 * avisa por callback: (ok, ruta del archivo descargado).
 */
@Composable
internal fun FondoEspecialContenido(
    recurso: RecursoDiapositivaItem,
    seleccionado: Boolean,
    accent: Color,
    descargarImagen: (RecursoDiapositivaItem, (Boolean, String) -> Unit) -> Unit,
) {
    val cargar: suspend (String) -> ByteArray? = remember(recurso, descargarImagen) {
        {
            suspendCancellableCoroutine { cont ->
                descargarImagen(recurso) { ok, ruta ->
                    if (cont.isActive) cont.resume(if (ok) runCatching { File(ruta).readBytes() }.getOrNull() else null)
                }
            }
        }
    }
    remember(recurso, seleccionado, accent, cargar) { FondoEspecialItem(recurso, seleccionado, accent, cargar) }()
}

/** Imagen en línea (base64) que el servidor puede mandar en `plp`. */
@Composable
fun RemoteImageFromPlp(plp: String, modifier: Modifier = Modifier) {
    // null mientras decodifica; un Result fallido muestra el ícono de imagen rota.
    val bitmap by produceState<Result<ImageBitmap>?>(null, plp) {
        value = decodeImagePayload(plp)?.let { decodeScaledBitmap(it, MAX_DECODE_DIMENSION) }
            ?.let { Result.success(it) } ?: Result.failure(IllegalArgumentException("plp"))
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        val current = bitmap
        when {
            current == null -> CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
            current.isSuccess -> Image(
                bitmap = current.getOrThrow(),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
            else -> Icon(Icons.Default.BrokenImage, null)
        }
    }
}

/** True si [payload] es base64 de una imagen PNG o JPEG (por sus bytes iniciales). */
fun isValidImagePayload(payload: String): Boolean = decodeImagePayload(payload) != null

private val PNG_MAGIC = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
private val JPEG_MAGIC = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())

private fun decodeImagePayload(payload: String): ByteArray? {
    val bytes = try {
        Base64.getDecoder().decode(payload.trim())
    } catch (_: IllegalArgumentException) {
        return null
    }
    fun empiezaCon(magic: ByteArray) = bytes.size >= magic.size && magic.indices.all { bytes[it] == magic[it] }
    return bytes.takeIf { empiezaCon(PNG_MAGIC) || empiezaCon(JPEG_MAGIC) }
}
