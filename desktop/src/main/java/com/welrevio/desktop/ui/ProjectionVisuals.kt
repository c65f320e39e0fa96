package com.welrevio.desktop.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.LocalBar
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrevio.desktop.projection.ProjectionSlide

// Top-level helpers that map a special slide's icon key
// to its vector icon and its accent color, with a default for unknown keys.
/**
 * Retorna el vector correspondiente al tipo de liturgia especial.
 */
fun getSpecialSlideIcon(iconKey: String): ImageVector = when (iconKey) {
    // Keys are exact, case-sensitive matches. Any other key falls back to the Slideshow icon, and
    // this list should stay in step with getSpecialSlideAccentColor.
    "santa_cena" -> Icons.Default.LocalBar // Cálice
    "ofrenda" -> Icons.Default.Payments // Bolsa de dinheiro
    "oracion" -> Icons.Default.VolunteerActivism // Mãos em oração
    "lectura" -> Icons.AutoMirrored.Filled.MenuBook // Livro aberto
    "estudio" -> Icons.Default.School // Chapéu de estudo (Professor)
    else -> Icons.Default.Slideshow // Fallback genérico
}

/**
 * Retorna el color principal y distintivo de cada sección de la liturgia.
 * Keys must match those in getSpecialSlideIcon exactly, case included, or they fall to the
 * default. The default reuses the "lectura" blue, so an unknown key shows the generic slideshow
 * icon in the book's color. The leading 0xFF in each ARGB value makes it fully opaque.
 */
fun getSpecialSlideAccentColor(iconKey: String): Color = when (iconKey) {
    "santa_cena" -> Color(0xFFF43F5E) // Rosa avermelhado
    "ofrenda" -> Color(0xFF10B981) // Verde Esmeralda
    "oracion" -> Color(0xFF818CF8) // Índigo claro
    "lectura" -> Color(0xFF38BDF8) // Azul celeste
    "estudio" -> Color(0xFFF59E0B) // Âmbar
    else -> Color(0xFF38BDF8) // Fallback: azul celeste
}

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
            // En ambos casos, el fondo es completamente negro sin nada más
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
                ProjectionSlideAnimatedContent(
                        modifier = Modifier.fillMaxSize(),
                        currentSlide = slide,
                        transitionSpec = { ProjectionSlideTransition(this) },
                        label = "ProjectionSlide",
                        fontSizeScale = fontSizeScale,
                        showMetadata = showMetadata,
                        isOperatorPreview = isOperatorPreview,
                        loadImageBytes = loadImageBytes
                )
            }
        }
    }
}

@Composable
private fun HimnoSlideView(slide: ProjectionSlide.HimnoSlide, fontSizeScale: Float, showMetadata: Boolean) {
    // Keyed on the raw text, so the per-line regex work reruns only when the slide text changes.
    // Estandarización y limpieza de letras de himnos
    val cleanText = remember(slide.texto) {
        // Trimming each line drops indentation. The outer trim removes leading and trailing blank
        // lines, but blank lines inside the text stay.
        val lines = slide.texto.lines().map { line ->
            if (line.matches(Regex("^\\d+[\\.\\-:\\s]+.*"))) {
                line.replaceFirst(Regex("^\\d+[\\.\\-:\\s]+"), "").trim()
            } else {
                line.trim()
            }
        }
        lines.joinToString("\n").trim()
    }

    // Blank lines count here. Empty text still gives one line, so it lands in the 46f tier.
    val maxLines = remember(cleanText) { cleanText.lines().size }
    // Newlines count toward this length, so longer verses drop a tier sooner.
    val charCount = cleanText.length

    // Base font size shrinks as the verse gets longer.
    // Cálculo dinámico de tamaño de tipografía
    val calculatedFontSize = remember(maxLines, charCount) {
        // Both limits must hold for a tier. Four lines with 150 characters fail the first tier on
        // length and get 40f.
        when {
            maxLines < 5 && charCount <= 120 -> 46f
            maxLines < 7 && charCount <= 200 -> 40f
            maxLines < 9 && charCount <= 300 -> 34f
            else -> 28f
        }
    }

    val finalFontSize = (calculatedFontSize * fontSizeScale).sp
    // Line height is 1.42 times the font size. At 40f and scale 1 this gives 56.8sp.
    val finalLineHeight = (calculatedFontSize * 1.42f * fontSizeScale).sp

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        // Header containing hymn name and strophe index
        // Cabecera informativa elegante (opcional)
        if (showMetadata) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "${slide.himnoId}. ${slide.himnoNombre}",
                    color = Color(0xFF38BDF8),
                    fontSize = (20 * fontSizeScale).sp,
                    fontWeight = FontWeight.Bold
                )
                // hojaIndex is zero-based, so 1 is added for display. Example: index 0 of 3 reads
                // "Estrofa 1 de 3".
                Text(
                    text = "Estrofa ${slide.hojaIndex + 1} de ${slide.totalHojas}",
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = (15 * fontSizeScale).sp,
                    fontWeight = FontWeight.Medium
                )
            }
        } else {
            // Fills the header slot when metadata is hidden, so the verse box keeps a small top
            // margin.
            Spacer(modifier = Modifier.height(8.dp))
        }

        // Main verse lyrics
        // Cuerpo estrófico, centrado y perfectamente alineado
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // The width cap keeps lines from stretching across very wide screens. The font still
            // follows the line and character thresholds.
            Text(
                text = cleanText,
                color = Color.White,
                fontSize = finalFontSize,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = finalLineHeight,
                modifier = Modifier.widthIn(max = 1150.dp)
            )
        }

        // Footer: Conductor display
        // Pie de director (opcional)
        if (showMetadata && slide.encargado != null) {
            // The footer needs both showMetadata and a non-null encargado, otherwise the spacer
            // below takes its place.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White.copy(alpha = 0.12f))
                    .padding(horizontal = 14.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Filled.Person,
                    contentDescription = null,
                    modifier = Modifier.size((14 * fontSizeScale).dp),
                    tint = Color(0xFF38BDF8)
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "Dirige: ${slide.encargado}",
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = (13 * fontSizeScale).sp,
                    fontWeight = FontWeight.Medium
                )
            }
        } else {
            // Same placeholder for the footer, used whenever no conductor is shown.
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

// Draws the portada slide: the remote bitmap when it is ready, otherwise the plain portada,
// plus an operator badge when the image has no local cache.
@Composable
private fun PortadaSlideView(
    slide: ProjectionSlide.PortadaSlide,
    fontSizeScale: Float,
    isOperatorPreview: Boolean,
    loadImageBytes: suspend (String) -> ByteArray?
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

// Welcome screen with a circular emblem icon, a heading and a subtitle,
// scaled by a font size factor.
@Composable
private fun PortadaPlanoView(fontSizeScale: Float) {
    val accent = Color(0xFF38BDF8)
    val gold = Color(0xFFF59E0B)
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Clip comes before background so the radial gradient fills only the circle. The border
        // takes the same CircleShape so its outline follows the clipped edge.
        Box(
            modifier = Modifier
                .size((104 * fontSizeScale).dp)
                .clip(CircleShape)
                .background(Brush.radialGradient(listOf(accent.copy(alpha = 0.25f), accent.copy(alpha = 0.04f))))
                .border(2.dp, accent.copy(alpha = 0.45f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // A null contentDescription leaves the icon out of accessibility services, since the
            // heading beside it carries the text.
            Icon(Icons.Default.Slideshow, contentDescription = null,
                modifier = Modifier.size((50 * fontSizeScale).dp), tint = accent)
        }
        // Every size here scales by fontSizeScale. At 1.5 the emblem is 156dp, the icon 75dp and
        // the heading 75sp. The letter spacing, border and outer padding keep their fixed values.
        Spacer(Modifier.height((28 * fontSizeScale).dp))
        Text(
            "BIENVENIDOS", color = gold, fontSize = (50 * fontSizeScale).sp,
            fontWeight = FontWeight.Black, letterSpacing = 5.sp, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height((12 * fontSizeScale).dp))
        Text(
            "Iglesia de Cristo", color = Color.White.copy(alpha = 0.9f),
            fontSize = (26 * fontSizeScale).sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
    }
}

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
        // The badge appears only in the operator preview, only when a fondoId is set, and only
        // after the load has failed or when there is no URL at all; while the image is still
        // loading, the plain view shows without a badge.
        if (
            isOperatorPreview &&
            !slide.fondoId.isNullOrBlank() &&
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

/**
 * Slide especial: icono, título, descripción y encargado opcional.
 */
@Composable
private fun SpecialSlidePlanoView(slide: ProjectionSlide.SpecialSlide, fontSizeScale: Float) {
    // Keyed on iconKey, so the colour lookup runs again only when the key changes. A new slide
    // with the same key reuses the cached value.
    val accentColor = remember(slide.iconKey) { getSpecialSlideAccentColor(slide.iconKey) }
    val icon = remember(slide.iconKey) { getSpecialSlideIcon(slide.iconKey) }

    // Every size except the border, letter spacing and width cap is multiplied by fontSizeScale.
    // At 1.5 the circle is 165dp, the icon 84dp and the title 66sp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 48.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Icon container
        // Hermosa insignia circular con ícono
        Box(
            modifier = Modifier
                .size((110 * fontSizeScale).dp)
                .clip(CircleShape)
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            accentColor.copy(alpha = 0.28f),
                            accentColor.copy(alpha = 0.05f)
                        )
                    )
                )
                .border(
                    width = 2.dp,
                    color = accentColor.copy(alpha = 0.5f),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // No content description, because the title text below carries the meaning.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size((56 * fontSizeScale).dp),
                tint = accentColor
            )
        }

        Spacer(modifier = Modifier.height((28 * fontSizeScale).dp))

        // Título grande y espaciado
        Text(
            text = slide.slideTitle,
            color = Color.White,
            fontSize = (44 * fontSizeScale).sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            letterSpacing = 3.sp
        )

        Spacer(modifier = Modifier.height((12 * fontSizeScale).dp))

        // The 850dp cap does not scale with fontSizeScale, so larger text wraps onto more lines
        // instead of widening the block.
        // Descripción detallada
        Text(
            text = slide.slideDescription,
            color = Color.White.copy(alpha = 0.75f),
            fontSize = (20 * fontSizeScale).sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 850.dp)
        )

        // The spacer sits inside the let, so a slide with no encargado ends at the description
        // with no empty gap below it.
        // Encargado de la liturgia
        slide.encargado?.let { encargado ->
            // Unlike the hymn view, this footer ignores showMetadata and depends only on
            // encargado.
            Spacer(modifier = Modifier.height((32 * fontSizeScale).dp))
            EncargadoPill(
                encargado = encargado,
                accentColor = accentColor,
                fontSizeScale = fontSizeScale,
                overImage = false
            )
        }
    }
}

// Pill-shaped row that shows who is in charge ("Dirige: ..."), with a person icon.
@Composable
private fun EncargadoPill(
    encargado: String,
    accentColor: Color,
    fontSizeScale: Float,
    overImage: Boolean,
    modifier: Modifier = Modifier
) {
    // Over an image the pill uses a near-opaque black fill and white border so the white text
    // stays readable; otherwise it uses a light accent tint. Clip and border share the 24dp shape
    // so the border follows the rounded edge.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .background(if (overImage) Color.Black.copy(alpha = 0.76f) else accentColor.copy(alpha = 0.18f))
            .border(
                width = 1.dp,
                color = if (overImage) Color.White.copy(alpha = 0.30f) else accentColor.copy(alpha = 0.40f),
                shape = RoundedCornerShape(24.dp)
            )
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon and text both scale with fontSizeScale, so 1.5 gives a 27dp icon beside 24sp text;
        // padding and spacer stay fixed.
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = null,
            modifier = Modifier.size((18 * fontSizeScale).dp),
            tint = accentColor
        )
        Spacer(modifier = Modifier.width(8.dp))
        // Text is always white, whichever background is used.
        Text(
            text = "Dirige: $encargado",
            color = Color.White,
            fontSize = (16 * fontSizeScale).sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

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
    // A target equal to the current slide starts no transition. The when below has no else
    // branch, so each ProjectionSlide subtype needs its own case here.
    AnimatedContent(
        targetState = currentSlide,
        transitionSpec = transitionSpec,
        modifier = modifier,
        label = label
    ) { slide ->
        when (slide) {
            is ProjectionSlide.PortadaSlide -> PortadaSlideView(slide, fontSizeScale, isOperatorPreview, loadImageBytes ?: { null })
            is ProjectionSlide.HimnoSlide -> HimnoSlideView(slide, fontSizeScale, showMetadata)
            is ProjectionSlide.SpecialSlide -> SpecialSlideView(slide, fontSizeScale, isOperatorPreview, loadImageBytes ?: { null })
        }
    }
}

private fun String.trimLabel(): String = trim()
