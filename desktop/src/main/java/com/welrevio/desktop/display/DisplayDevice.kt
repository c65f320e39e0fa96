/*
 * Holds one screen's id, name, bounds and default flag; a non-default 1920×1080 screen named
 * "Pantalla 2" is described as "Pantalla 2 (1920×1080) [Secundaria/Proyector]".
 */
package com.welrevio.desktop.display

import java.awt.Rectangle

data class DisplayDevice(
    val id: String,
    val name: String,
    val bounds: Rectangle,
    val isDefault: Boolean
) {
    val description: String
        get() = "$name (${bounds.width}×${bounds.height})" + 
                if (isDefault) " [Principal]" else " [Secundaria/Proyector]"
}
