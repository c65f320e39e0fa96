package com.welrevio.desktop.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrevio.desktop.projection.ProjectionSlide

@Composable
private fun OfflineFallbackOperatorBadge(
    label: String,
    modifier: Modifier = Modifier
) {
    // Clip comes before background so the fill follows the 6.dp corners. The border uses the same
    // shape, and padding comes last so the label sits inside the border.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xFFF59E0B).copy(alpha = 0.18f))
            .border(1.dp, Color(0xFFF59E0B).copy(alpha = 0.50f), RoundedCornerShape(6.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = label,
            color = Color(0xFFFDE68A),
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

// Cross-fades from one slide to the next.
private fun ProjectionSlideTransition(
    scope: AnimatedContentTransitionScope<ProjectionSlide>
): ContentTransform = fadeIn() togetherWith fadeOut()

/**
 * Each view gets only what it uses. Hymn slides get `showMetadata` but no image loader or operator
 * flag. `loadImageBytes` may be null.
 */
@Composable
private fun ProjectionSlideAnimatedContent(
    modifier: Modifier,
    currentSlide: ProjectionSlide,
    transitionSpec: AnimatedContentTransitionScope<ProjectionSlide>.() -> ContentTransform,
    label: String,
    fontSizeScale: Float,
    showMetadata: Boolean,
    isOperatorPreview: Boolean,
    loadImageBytes: (suspend (String) -> ByteArray?)?
) {
    // The content lambda renders its own `slide`, not `currentSlide`, so during a cross-fade the
    // outgoing view keeps showing the old slide while the new one fades in.
    AnimatedContent(
        targetState = currentSlide,
        transitionSpec = transitionSpec,
        modifier = modifier,
        label = label
    ) { slide ->
        when (slide) {
            is ProjectionSlide.PortadaSlide -> PortadaSlideView(slide, fontSizeScale, isOperatorPreview, loadImageBytes)
            is ProjectionSlide.HimnoSlide -> HimnoSlideView(slide, fontSizeScale, showMetadata)
            is ProjectionSlide.SpecialSlide -> SpecialSlideView(slide, fontSizeScale, isOperatorPreview, loadImageBytes)
        }
    }
}

private fun String.trimLabel(): String = trim()
