package com.welrevio.core.api

import com.welrevio.core.model.Himno
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** HTTP client of the Celeste API (JSON over HTTP). */
class CelesteApi(val baseUrl: String = baseUrl()) {
    companion object {
        /** `celeste.api.url`, else `CELESTE_API_URL`, else the local stand-in's default address. */
        fun baseUrl(): String =
            System.getProperty("celeste.api.url")?.takeIf { it.isNotBlank() }
                ?: System.getenv("CELESTE_API_URL")?.takeIf { it.isNotBlank() }
                ?: "http://localhost:8787"

        /** Reads the catalog JSON ([{"id","nombre","hojas"}]) of the server or of the cache. */
        fun parseHimnos(json: String): List<Himno> {
            val array = JSONArray(json)
            return (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                val hojas = o.optJSONArray("hojas") ?: JSONArray()
                Himno(o.getInt("id"), o.optString("nombre"), (0 until hojas.length()).map { hojas.getString(it) })
            }
        }

        fun himnosToJson(himnos: List<Himno>): String = JSONArray(himnos.map {
            JSONObject().put("id", it.id).put("nombre", it.nombre).put("hojas", JSONArray(it.hojas))
        }).toString()

        /** Reads a background list ([{"id","nombre","thumbnailUrl","url","plp"}]). */
        fun parseRecursos(json: String): List<RecursoDiapositivaItem> {
            val array = JSONArray(json)
            fun JSONObject.str(key: String) = if (isNull(key)) null else optString(key, null)
            return (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                RecursoDiapositivaItem(o.str("id"), o.str("nombre"), o.str("thumbnailUrl"), o.str("url"), o.str("plp"))
            }
        }

        fun recursosToJson(recursos: List<RecursoDiapositivaItem>): String = JSONArray(recursos.map {
            JSONObject().put("id", it.id).put("nombre", it.nombre).put("thumbnailUrl", it.thumbnailUrl)
                .put("url", it.url).put("plp", it.plp)
        }).toString()
    }

    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    private fun url(path: String) = URI.create(baseUrl.trimEnd('/') + path)

    /** Sends [request]; a non-2xx answer becomes an [ApiException] with the server's {"error"} text. */
    private suspend fun send(request: HttpRequest): ByteArray = withContext(Dispatchers.IO) {
        val response = client.send(request, HttpResponse.BodyHandlers.ofByteArray())
        val body = response.body() ?: ByteArray(0)
        if (response.statusCode() !in 200..299) {
            val message = runCatching { JSONObject(String(body, Charsets.UTF_8)).optString("error", null) }.getOrNull()
            throw ApiException(response.statusCode(), message)
        }
        body
    }

    private fun get(uri: URI, timeoutSeconds: Long = 20): HttpRequest =
        HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(timeoutSeconds)).GET().build()

    suspend fun himnos(): List<Himno> = parseHimnos(String(send(get(url("/api/himnos"))), Charsets.UTF_8))

    /** The background list of a section; [codigo] wins over [categoria] on the server. */
    suspend fun recursos(codigo: String?, categoria: String?): List<RecursoDiapositivaItem> {
        val query = listOfNotNull(
            codigo?.let { "codigo=" + URLEncoder.encode(it, Charsets.UTF_8) },
            categoria?.let { "categoria=" + URLEncoder.encode(it, Charsets.UTF_8) }
        ).joinToString("&")
        val json = String(send(get(url("/api/recursos" + if (query.isEmpty()) "" else "?$query"))), Charsets.UTF_8)
        return parseRecursos(json)
    }

    /** Downloads an image (or any file) by its absolute URL. */
    suspend fun bytes(url: String): ByteArray = send(get(URI.create(url), 30))

    /** Posts the service order ([requestJson], see the protocol) and returns the .pptx bytes. */
    suspend fun pptx(requestJson: String): ByteArray = send(
        HttpRequest.newBuilder(url("/api/pptx"))
            .timeout(Duration.ofSeconds(120))
            .header("Content-Type", "application/json; charset=utf-8")
            .POST(HttpRequest.BodyPublishers.ofString(requestJson, Charsets.UTF_8))
            .build()
    )
}
