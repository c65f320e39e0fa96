package com.welrevio.desktop.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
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

// Fills the screen with black and shows either the blackout notice or the current projection slide.
@Composable
fun ProjectionSlideContent(
        slide: ProjectionSlide?,
        modifier: Modifier = Modifier,
        isBlackout: Boolean = false,
        fontSizeScale: Float = 1f,
        showMetadata: Boolean = true,
        isOperatorPreview: Boolean = false,
        loadImageBytes: suspend (String) -> ByteArray? = { null }
) {
    // The black fill sits under every slide, so blackout, transparent regions and the start of
    // each fade-in all show black.
    Box(
            modifier = modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.Center
    ) {
        // Blackout takes precedence over any slide: nothing from the slide is composed, so the
        // audience sees only the black background.
        if (isBlackout) {
            // The red notice is drawn only in the operator preview and never on the projected
            // output, so the operator can tell the screen is blanked on purpose.
            if (isOperatorPreview) {
                // Pequeño indicador visual para el operador
                Box(
                        modifier =
                                Modifier.clip(RoundedCornerShape(6.dp))
                                        .background(Color.Red.copy(alpha = 0.2f))
                                        .border(1.dp, Color.Red, RoundedCornerShape(6.dp))
                                        .padding(horizontal = 14.dp, vertical = 6.dp),
                        contentAlignment = Alignment.TopStart
                ) {
                    Text(
                            "● BLACKOUT ACTIVO (PANTALLA APAGADA)",
                            color = Color.Red,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                    )
                }
            }
        } else {
            // A null slide shows a dim placeholder whose size follows the scale, e.g. 16 × 1.5 =
            // 24 sp.
            if (slide == null) {
                Text(
                        "Sin contenido para proyectar",
                        color = Color.White.copy(alpha = 0.4f),
                        fontSize = (16 * fontSizeScale).sp
                )
            } else {
                // ────────────────────────────────────────────────────────────
                // ★ TRANSICIÓN NATIVA (Cross-Fade)
                // ────────────────────────────────────────────────────────────
                AnimatedContent(
                        targetState = slide,
                        modifier = Modifier.fillMaxSize(),
                        transitionSpec = {
                            if (initialState?.songId != targetState?.songId ||
                                            initialState?.sectionKey != targetState?.sectionKey
                            ) {
                                // A change of song or of section key gets a slower 800 ms
                                // cross-fade with LinearOutSlowIn easing, so new material reads as
                                // a distinct change. Both fades run at once, so the old and new
                                // slides overlap for the whole 800 ms.
                                fadeIn(
                                                animationSpec =
                                                        tween(
                                                                durationMillis = 800,
                                                                easing = LinearOutSlowInEasing
                                                        )
                                        )
                                        .togetherWith(
                                                fadeOut(
                                                        animationSpec =
                                                                tween(
                                                                        durationMillis = 800,
                                                                        easing =
                                                                                LinearOutSlowInEasing
                                                                )
                                                )
                                        )
                            } else {
                                // Slides within the same song and section swap with a quick 300 ms
                                // fade. SizeTransform(clip = false) keeps either slide from being
                                // clipped while the container size animates between them.
                                fadeIn(animationSpec = tween(300))
                                        .togetherWith(fadeOut(animationSpec = tween(300)))
                            }.using(SizeTransform(clip = false))
                        }
                ) { currentSlide ->
                    when (currentSlide) {
                        is ProjectionSlide.Blank ->
                                ImageOrColorSlideView(
                                        "#000000",
                                        null,
                                        Modifier.fillMaxSize(),
                                        loadImageBytes
                                )
                        is ProjectionSlide.TextSlide -> {
                            // Each preset size is multiplied by the user scale, e.g. LARGE at
                            // scale 1.5 gives 40 × 1.5 = 60 sp. This when is used as a value and
                            // has no else branch, so a new BibleProjectionFontSize value must be
                            // given a size here or this stops compiling.
                            val sizeSp =
                                    when (currentSlide.fontSize) {
                                        com.welrevio.bible.model.BibleProjectionFontSize
                                                .SMALL -> 20f * fontSizeScale
                                        com.welrevio.bible.model.BibleProjectionFontSize
                                                .MEDIUM -> 28f * fontSizeScale
                                        com.welrevio.bible.model.BibleProjectionFontSize
                                                .LARGE -> 40f * fontSizeScale
                                        com.welrevio.bible.model.BibleProjectionFontSize
                                                .XLARGE -> 56f * fontSizeScale
                                        com.welrevio.bible.model.BibleProjectionFontSize.XXLARGE ->
                                                72f * fontSizeScale
                                    }
                            TextSlideView(currentSlide, sizeSp, modifier = Modifier.fillMaxSize())
                        }
                        is ProjectionSlide.BibleSlide ->
                                BibleSlideView(
                                        currentSlide,
                                        fontSizeScale,
                                        modifier = Modifier.fillMaxSize()
                                )
                        is ProjectionSlide.ImageOrColor ->
                                ImageOrColorSlideView(
                                        backgroundColorHex = currentSlide.backgroundColorHex,
                                        backgroundUrl = currentSlide.backgroundUrl,
                                        modifier = Modifier.fillMaxSize(),
                                        loadImageBytes = loadImageBytes
                                )
                        is ProjectionSlide.LyricsSlide ->
                                LyricsSlideView(
                                        currentSlide,
                                        fontSizeScale = fontSizeScale,
                                        showMetadata = showMetadata,
                                        modifier = Modifier.fillMaxSize()
                                )
                    }
                }
            }
        }
    }
}
