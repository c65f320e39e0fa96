/*
 * Lists the screens of the local AWT graphics environment as DisplayDevice values, flagging the
 * one equal to the default screen device. The secondary-display lookups rebuild this list on each
 * call and pick the first non-default entry, so no state is kept between calls.
 */
package com.welrevio.desktop.display

import java.awt.GraphicsEnvironment

class DesktopDisplayManager {
    
    fun getAvailableDisplays(): List<DisplayDevice> {
        return try {
            val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
            val gd = ge.defaultScreenDevice
            val devices = ge.screenDevices
            
            devices.mapIndexed { index, device ->
                val gc = device.defaultConfiguration
                val bounds = gc.bounds
                val isDefault = device == gd
                
                // ID del dispositivo, o uno derivado del índice si no está disponible
                val id = try {
                    // Index-based fallback keeps ids distinct per position, e.g. the third screen
                    // becomes "display-2" while its name reads "Pantalla 3".
                    device.iDstring ?: "display-${index}"
                } catch (e: Exception) {
                    "display-${index}"
                }
                
                // Intentar dar un nombre legible
                val name = "Pantalla ${index + 1}"
                
                DisplayDevice(
                    id = id,
                    name = name,
                    bounds = bounds,
                    isDefault = isDefault
                )
            }
        } catch (e: Exception) {
            // Any failure, such as a headless environment, gives an empty list, so the secondary
            // lookup returns null.
            emptyList()
        }
    }
    
    fun getSecondaryDisplay(): DisplayDevice? {
        // With one screen, that screen is default, so this yields null.
        return getAvailableDisplays().find { !it.isDefault }
    }
    
    fun hasSecondaryDisplay(): Boolean {
        return getSecondaryDisplay() != null
    }
}
