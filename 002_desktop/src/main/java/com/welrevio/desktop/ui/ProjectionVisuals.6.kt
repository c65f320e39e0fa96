package com.welrevio.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.welrevio.desktop.projection.ProjectionSlide

// Shows the special slide's background image once it has loaded, or the plain view
// otherwise; the operator preview gets a badge when the background image is unavailable.
@Composable
private fun SpecialSlideView(
    slide: ProjectionSlide.SpecialSlide,
    fontSizeScale: Float,
    isOperatorPreview: Boolean,
    loadImageBytes: suspend (String) -> ByteArray?
) {
    val accentColor = remember(slide.iconKey) { getSpecialSlideAccentColor(slide.iconKey) }
    val bitmapState by rememberProjectionBitmapState(slide.imageUrl, loadImageBytes)
    // Any state other than Ready, including loading and failure, falls through to the plain view.
    val readyBitmap = (bitmapState as? ProjectionBitmapState.Ready)?.bitmap

    if (readyBitmap != null) {
        // The black box fills the bars that ContentScale.Fit leaves around the image.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            Image(
                bitmap = readyBitmap,
                contentDescription = slide.slideTitle,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
            // Bottom padding scales with the font size; a scale of 1.5 gives 42dp.
            slide.encargado?.let { encargado ->
                EncargadoPill(
                    encargado = encargado,
                    accentColor = accentColor,
                    fontSizeScale = fontSizeScale,
                    overImage = true,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = (28 * fontSizeScale).dp)
                )
            }
        }
        // Returning here keeps the plain view from also being drawn beneath the image.
        return
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        SpecialSlidePlanoView(slide, fontSizeScale)
        val fondoId = slide.fondoId
        // The badge appears only in the operator preview, only when a fondoId is set, and only
        // after the load has failed or when there is no URL at all; while the image is still
        // loading, the plain view shows without a badge.
        if (
            isOperatorPreview &&
            !fondoId.isNullOrBlank() &&
            (bitmapState is ProjectionBitmapState.Failed || slide.imageUrl.isNullOrBlank())
        ) {
            OfflineFallbackOperatorBadge(
                label = "Imagen «${slide.fondoId}» sin caché local • Vista estándar",
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(12.dp)
            )
        }
    }
}
