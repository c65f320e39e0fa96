/*
 * Draws one selectable background tile as a composable lambda: a thumbnail box above a one-line
 * name label. The constructor captures the resource, the selection flag, the accent colour and the
 * byte downloader. Because these are read-only, invoke always draws the same state, so a changed
 * selection needs a new instance. The thumbnail URL and the downloader go straight to RemoteImage,
 * which is given a small spinner for its loading slot.
 */
package com.welrevio.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.welrevio.core.api.RecursoDiapositivaItem

internal class FondoEspecialItem(
    private val recurso: RecursoDiapositivaItem,
    private val isSelected: Boolean,
    private val accent: Color,
    private val descargarImagen: suspend (String) -> ByteArray?
) : @Composable () -> Unit {
    /**
     * Renders a background thumbnail with a single-line label underneath,
     * highlighted in the accent colour when selected.
     */
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The fixed 66dp height keeps the thumbnail area of every tile the same size whatever
            // the image's shape, and the surfaceVariant background shows wherever nothing covers
            // it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(66.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                RemoteImage(
                    url = recurso.effectiveThumbnail,
                    contentDescription = recurso.displayName,
                    modifier = Modifier.fillMaxSize(),
                    descargarBytes = descargarImagen,
                    loading = {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                })
            }
            Spacer(modifier = Modifier.height(6.dp))
            // Selection changes only the colour and the weight, not the size, so selected and
            // unselected labels take the same single line, which is cut with an ellipsis when it
            // is too long.
            Text(
                text = recurso.displayName,
                color = if (isSelected) accent else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
