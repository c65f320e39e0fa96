package com.welrevio.desktop.viewmodel

import java.io.File

/**
 * Sealed, so a when over these four states needs no else branch.
 */
sealed class GenerationState {
    data object Idle : GenerationState()
    data class Generating(val message: String) : GenerationState()
    data class Success(val file: File, val message: String) : GenerationState()
    data class Error(val message: String) : GenerationState()
}
