package com.welrevio.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.welrevio.desktop.projection.ProjectionSlide

// Draws the portada slide: the remote bitmap when it is ready, otherwise the plain portada,
// plus an operator badge when the image has no local cache.
@Composable
private fun PortadaSlideView(
    slide: ProjectionSlide.PortadaSlide,
    fontSizeScale: Float,
    isOperatorPreview: Boolean,
    loadImageBytes: suspend (String) -> ByteArray
) {
    val bitmapState by rememberProjectionBitmapState(slide.imageUrl, loadImageBytes)
    // A delegated property cannot be smart-cast, so the state is copied into a local value. This
    // lets the Ready check below expose the bitmap.
    val ready = bitmapState
    if (ready is ProjectionBitmapState.Ready) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            // Fit keeps the whole image visible, and the black background fills the bars around
            // it.
            Image(
                bitmap = ready.bitmap,
                contentDescription = slide.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
    } else {
        // Any state other than Ready lands here, including a load still in progress. In that case
        // the plain portada shows with no badge, because the badge needs Failed or a blank URL.
        Box(modifier = Modifier.fillMaxSize()) {
            PortadaPlanoView(fontSizeScale)
            // The badge is shown when the portada has an id but its image failed or has no URL.
            if (isOperatorPreview && !slide.portadaId.isNullOrBlank() &&
                (ready is ProjectionBitmapState.Failed || slide.imageUrl.isNullOrBlank())
            ) {
                OfflineFallbackOperatorBadge(
                    "Imagen \u00ab${slide.portadaId}\u00bb sin cach\u00e9 local \u2022 Vista est\u00e1ndar",
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(12.dp)
                )
            }
        }
    }
}
