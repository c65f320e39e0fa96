/*
 * Models a projection image as one of four states: nothing yet, loading, a ready bitmap, or
 * failed.
 */
package com.welrevio.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap

sealed interface ProjectionBitmapState {
  data object Empty : ProjectionBitmapState
  data object Loading : ProjectionBitmapState
  /**
   * Only this state carries data; the other three are singleton objects.
   */
  data class Ready(val bitmap: ImageBitmap) : ProjectionBitmapState
  data object Failed : ProjectionBitmapState
}
