/*
 * Enumerates the two selectable projection source modes; carries no data or behavior.
 */
package com.welrevio.desktop.projection

enum class ProjectionSourceMode {
    HIMNO_INDIVIDUAL,
    CULTO_COMPLETO
}
