package com.welrevio.core.api

import java.io.FileNotFoundException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.http.HttpConnectTimeoutException
import java.net.http.HttpTimeoutException
import java.nio.file.AccessDeniedException

/** The server answered with a non-2xx [status]; [serverMessage] is its {"error": …} text, if any. */
class ApiException(val status: Int, val serverMessage: String?) :
    IOException("HTTP $status${serverMessage?.let { ": $it" } ?: ""}")

object ApiErrors {
    /** A Spanish message for the user: no connection, time-out, server error… */
    fun friendlyMessage(error: Throwable): String {
        // HttpClient wraps the cause of a failed connection in a plain IOException at times.
        val causes = generateSequence(error) { it.cause }.take(5).toList()
        causes.filterIsInstance<ApiException>().firstOrNull()?.let {
            return "El servidor respondió con un error (${it.status})" +
                (it.serverMessage?.let { m -> ": $m" } ?: ".")
        }
        if (causes.any { it is HttpTimeoutException && it !is HttpConnectTimeoutException || it is SocketTimeoutException }) {
            return "El servidor tardó demasiado en responder. Inténtalo de nuevo."
        }
        if (causes.any { it is ConnectException || it is UnknownHostException || it is HttpConnectTimeoutException }) {
            return "Sin conexión con el servidor. Revisa tu conexión a internet e inténtalo de nuevo."
        }
        return when (error) {
            is FileNotFoundException, is AccessDeniedException ->
                "No se pudo guardar el archivo: la carpeta no permite escribir (${error.message})."
            is IOException -> "Error al leer o escribir: ${error.message ?: error.javaClass.simpleName}"
            else -> "Ocurrió un error inesperado: ${error.message ?: error.javaClass.simpleName}"
        }
    }
}
