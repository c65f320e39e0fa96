package com.welrevio.core.api

object ApiErrors {
    /** A Spanish message for the user: no connection, time-out, server error… */
    fun friendlyMessage(error: Throwable): String = TODO()
}
