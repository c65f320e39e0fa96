/*
 * Loads remote images for a Compose Desktop UI. A caller-supplied suspend loader fetches the bytes
 * on the IO dispatcher. decodeScaledBitmap decodes and downscales them on the Default dispatcher,
 * and the result is stored in a cache keyed by URL. Thumbnails go through RemoteImage, which uses
 * RemoteImageCache and a 256 px limit. Projection images use ProjectionImageCache and a 2560 px
 * limit; they are either prefetched by preloadProjectionImage or observed through
 * rememberProjectionBitmapState. Each path checks its cache before loading, so a URL that is
 * already cached is shown without calling the loader.
 */
package com.welrevio.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Image as SkiaImage
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import java.util.concurrent.CancellationException

/**
 * Longest side, in pixels, of the bitmaps that RemoteImage stores in RemoteImageCache.
 */
internal const val MAX_DECODE_DIMENSION = 256

/**
 * Longest side, in pixels, of the bitmaps stored in ProjectionImageCache.
 */
private const val MAX_PROJECTION_DIMENSION = 2560

/**
 * Decodes [bytes] and downscales the result so its longer side is at most [maxDimension].
 * Returns null when the bytes cannot be decoded.
 */
suspend fun decodeScaledBitmap(
    bytes: ByteArray,
    maxDimension: Int,
): ImageBitmap? = withContext(Dispatchers.Default) {
    // Cancellation is rethrown so the calling coroutine still stops; any other decode or raster
    // failure becomes null.
    try {
        // Decodifica a resolución completa.
        val skiaImage = SkiaImage.makeFromEncoded(bytes)
        val sourceBitmap = Bitmap.makeFromImage(skiaImage)
        val sourceW = sourceBitmap.width
        val sourceH = sourceBitmap.height
        val maxSide = maxOf(sourceW, sourceH)
        if (maxSide > maxDimension) {
            // Example: a 1024x512 image with maxDimension 256 gives scale 0.25 and a 256x128
            // target. A 4000x10 strip gives a height of 0.64, which truncates to 0 and is lifted
            // to 1 pixel by coerceAtLeast.
            val scale = maxDimension.toFloat() / maxSide
            val targetW = (sourceW * scale).toInt().coerceAtLeast(1)
            val targetH = (sourceH * scale).toInt().coerceAtLeast(1)
            // Rasteriza a un bitmap de menor tamaño.
            val surface = Surface.makeRasterN32Premul(targetW, targetH)
            // Drawing the whole image into a destination rect of the target size does the
            // resampling, and the snapshot of that surface becomes the returned bitmap.
            surface.canvas.drawImageRect(
                skiaImage,
                Rect.makeWH(targetW.toFloat(), targetH.toFloat()),
                Paint(),
            )
            surface.makeImageSnapshot().toComposeImageBitmap()
        } else {
            // Images already within the limit are returned at their own size and are never
            // enlarged.
            skiaImage.toComposeImageBitmap()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
}

/**
 * Warms ProjectionImageCache ahead of display. Every miss (blank URL, null bytes, undecodable
 * data) returns silently without caching anything, so a later rememberProjectionBitmapState call
 * tries again.
 */
suspend fun preloadProjectionImage(
    url: String?,
    loadBytes: suspend (String) -> ByteArray?,
) {
    val clean = url?.trim()?.takeIf { it.isNotBlank() } ?: return
    // A URL that is already cached is not downloaded again.
    if (ProjectionImageCache.get(clean) != null) return
    val bytes = withContext(Dispatchers.IO) { loadBytes(clean) } ?: return
    val bitmap = decodeScaledBitmap(bytes, MAX_PROJECTION_DIMENSION) ?: return
    ProjectionImageCache.put(clean, bitmap)
}

/**
 * Exposes the projection image for a URL as observable state that moves through Empty, Loading,
 * Ready or Failed.
 */
@Composable
fun rememberProjectionBitmapState(
    url: String?,
    loadBytes: suspend (String) -> ByteArray?,
): androidx.compose.runtime.State<ProjectionBitmapState> {
    val clean = url?.trim()?.takeIf { it.isNotBlank() }
    // The initial value is read from the cache during composition, so a URL that is already cached
    // shows Ready on the first frame instead of flashing Loading.
    val state = remember(clean) {
        androidx.compose.runtime.mutableStateOf(
            when (clean) {
                null -> ProjectionBitmapState.Empty
                else -> ProjectionImageCache.get(clean)?.let { ProjectionBitmapState.Ready(it) }
                    ?: ProjectionBitmapState.Loading
            },
        )
    }
    // Keyed on the trimmed URL, so changing the URL cancels any load in progress and starts again.
    // Checking the cache here also picks up a fill made by preloadProjectionImage after
    // composition.
    LaunchedEffect(clean) {
        if (clean == null) {
            state.value = ProjectionBitmapState.Empty
            return@LaunchedEffect
        }
        ProjectionImageCache.get(clean)?.let {
            state.value = ProjectionBitmapState.Ready(it)
            return@LaunchedEffect
        }
        state.value = ProjectionBitmapState.Loading
        val bytes = withContext(Dispatchers.IO) { loadBytes(clean) }
        if (bytes == null) {
            state.value = ProjectionBitmapState.Failed
            return@LaunchedEffect
        }
        val decoded = decodeScaledBitmap(bytes, MAX_PROJECTION_DIMENSION)
        if (decoded != null) {
            ProjectionImageCache.put(clean, decoded)
            state.value = ProjectionBitmapState.Ready(decoded)
        } else {
            state.value = ProjectionBitmapState.Failed
        }
    }
    return state
}

/**
 * Renderiza una imagen remota en Desktop usando [RemoteImageCache].
 * Los bytes se descargan en IO y se decodifican off-thread, ESCALANDO a un máximo de
 * [MAX_DECODE_DIMENSION] px por lado, de modo que se guarda el bitmap reescalado y NO
 * la imagen original.
 */
@Composable
fun RemoteImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    descargarBytes: suspend (String) -> ByteArray?,
    loading: @Composable BoxScope.() -> Unit = {
        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(24.dp))
    },
    error: @Composable BoxScope.() -> Unit = {
        Icon(Icons.Default.BrokenImage, null)
    },
) {
    // Unlike the projection path, the key is the raw URL, not trimmed, so URLs that differ only by
    // surrounding spaces are loaded and cached separately.
    var bitmap by remember(url) {
        mutableStateOf(url?.takeIf { it.isNotBlank() }?.let { RemoteImageCache.get(it) })
    }
    var failed by remember(url) { mutableStateOf(false) }

    LaunchedEffect(url) {
        // A missing or blank URL counts as a failure, which shows the error slot rather than the
        // spinner.
        if (url.isNullOrBlank()) {
            bitmap = null
            failed = true
            return@LaunchedEffect
        }
        RemoteImageCache.get(url)?.let { cached ->
            bitmap = cached
            return@LaunchedEffect
        }
        failed = false
        val bytes = withContext(Dispatchers.IO) { descargarBytes(url) }
        if (bytes == null) {
            failed = true
            return@LaunchedEffect
        }
        val decoded = decodeScaledBitmap(bytes, MAX_DECODE_DIMENSION)
        if (decoded != null) {
            RemoteImageCache.put(url, decoded)
            bitmap = decoded
        } else {
            failed = true
        }
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        val current = bitmap
        // A bitmap takes priority over the failure flag; with neither set, the loading slot is
        // shown.
        when {
            current != null -> {
                Image(
                    bitmap = current,
                    contentDescription = contentDescription,
                    modifier = Modifier.matchParentSize(),
                    contentScale = contentScale,
                )
            }
            failed -> error()
            else -> loading()
        }
    }
}
