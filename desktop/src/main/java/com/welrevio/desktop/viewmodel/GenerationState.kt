/*
 * Models a generation task as idle, in progress with a message, finished with a file and message,
 * or failed.
 */
package com.welrevio.desktop.viewmodel

import java.io.File

sealed class GenerationState {
    data object Idle : GenerationState()
    data class Generating(val message: String) : GenerationState()
    data class Success(val file: File, val message: String, val aspectRatio: String = "4:3") : GenerationState()
    data class Error(val message: String) : GenerationState()
}
