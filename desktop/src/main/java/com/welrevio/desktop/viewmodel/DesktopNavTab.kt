/*
 * Enumerates exactly two desktop navigation tabs; ordinals follow declaration order.
 */
package com.welrevio.desktop.viewmodel

enum class DesktopNavTab { HIMNARIO, GENERADOR_LITURGICO }
