package com.welrevio.core.api

/** HTTP client of the Celeste API (JSON over HTTP). */
class CelesteApi(val baseUrl: String = baseUrl()) {
    companion object {
        /** `celeste.api.url`, else `CELESTE_API_URL`, else the local stand-in's default address. */
        fun baseUrl(): String =
            System.getProperty("celeste.api.url")?.takeIf { it.isNotBlank() }
                ?: System.getenv("CELESTE_API_URL")?.takeIf { it.isNotBlank() }
                ?: "http://localhost:8787"
    }
}
