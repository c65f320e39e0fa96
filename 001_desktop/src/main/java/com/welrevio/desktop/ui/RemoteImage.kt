package com.welrevio.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Image as SkiaImage
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/**
 * Renderiza una imagen remota en Desktop usando [RemoteImageCache].
 * Los bytes se descargan en IO y se decodifican off-thread, ESCALANDO a un máximo de
 * [MAX_DECODE_DIMENSION] px por lado, de modo que se guarda el bitmap reescalado y NO
 * la imagen original.
 */
private const val MAX_DECODE_DIMENSION = 256

@Composable
fun RemoteImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    descargarBytes: suspend (String) -> ByteArray?,
    loading: @Composable BoxScope.() -> Unit = {},
    error: @Composable BoxScope.() -> Unit = {},
) {
    // Keyed on url, so a new url starts again with no bitmap and no failure, which shows loading.
    val bitmapState = remember(url) { mutableStateOf<ImageBitmap?>(null) }
    val failedState = remember(url) { mutableStateOf(false) }

    // A url change cancels this run and starts a new one, so an older download never writes into
    // the state.
    LaunchedEffect(url) {
        // A null or blank url shows the error slot without calling descargarBytes.
        if (url.isNullOrBlank()) {
            bitmapState.value = null
            failedState.value = true
            return@LaunchedEffect
        }
        // A cache hit skips both download and decode.
        RemoteImageCache.get(url)?.let {
            bitmapState.value = it
            return@LaunchedEffect
        }

        failedState.value = false
        val bytes = withContext(Dispatchers.IO) {
            descargarBytes(url)
        } ?: run {
            failedState.value = true
            return@LaunchedEffect
        }

        val decoded = withContext(Dispatchers.Default) {
            // Any decode or scaling exception becomes null and shows the error slot.
            runCatching {
                // Decodifica a resolución completa.
                val original = SkiaImage.makeFromEncoded(bytes)
                val baseBitmap = Bitmap.makeFromImage(original)
                val maxSide = maxOf(baseBitmap.width, baseBitmap.height)
                if (maxSide > MAX_DECODE_DIMENSION) {
                    // Rasteriza a un bitmap de menor tamaño.
                    val scale = MAX_DECODE_DIMENSION.toFloat() / maxSide
                    // Scale keeps the aspect ratio: a 1024x512 image gives scale 0.25 and a
                    // 256x128 target. The floor of 1 stops a thin image such as 10000x10 from
                    // getting a zero height.
                    val targetW = (baseBitmap.width * scale).toInt().coerceAtLeast(1)
                    val targetH = (baseBitmap.height * scale).toInt().coerceAtLeast(1)
                    val surface = Surface.makeRasterN32Premul(targetW, targetH)
                    surface.canvas.drawImageRect(
                        original,
                        Rect.makeWH(targetW.toFloat(), targetH.toFloat()),
                        Paint(),
                    )
                    surface.makeImageSnapshot().toComposeImageBitmap()
                } else {
                    original.toComposeImageBitmap()
                }
            }.getOrNull()
        } ?: run {
            failedState.value = true
            return@LaunchedEffect
        }

        // The cache holds the bitmap at most MAX_DECODE_DIMENSION per side, not the full-size
        // image.
        RemoteImageCache.put(url, decoded)
        bitmapState.value = decoded
    }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        val image = bitmapState.value
        when {
            image != null -> {
                Image(
                    bitmap = image,
                    contentDescription = contentDescription,
                    modifier = Modifier.matchParentSize(),
                    contentScale = contentScale,
                )
            }
            // A bitmap wins over a failure flag; loading shows only when neither is set.
            failedState.value -> error()
            else -> loading()
        }
    }
}
