// Stand-in for the Celeste API server (the program's real server cannot be had here).
// It answers the protocol that core's CelesteApi speaks, from what it ships (himnos.json, imagenes/*.png) and what it is sent.
package com.welrevio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StubServer private constructor(private val server: HttpServer, private val executor: ExecutorService) {
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://localhost:$port"

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    companion object {
        fun start(port: Int = 0): StubServer {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "celeste-stub").apply { isDaemon = true } }
            val himnos = cargarHimnos()
            server.createContext("/api/himnos") { ex -> responder(ex, "GET") { json(ex, 200, himnos.toString()) } }
            server.createContext("/api/recursos") { ex -> responder(ex, "GET") { recursos(ex) } }
            server.createContext("/api/imagenes/") { ex -> responder(ex, "GET") { imagen(ex) } }
            server.createContext("/api/pptx") { ex -> responder(ex, "POST") { pptx(ex) } }
            server.createContext("/") { ex -> responder(ex, null) { error(ex, 404, "Ruta no encontrada: ${ex.requestURI.path}") } }
            server.executor = executor
            server.start()
            return StubServer(server, executor)
        }

        private fun cargarHimnos(): JSONArray {
            val text = StubServer::class.java.getResourceAsStream("/himnos.json")!!.use { it.readBytes().toString(StandardCharsets.UTF_8) }
            return JSONObject(text).getJSONArray("himnos")
        }

        /** Checks the method and turns any failure into {"error": "..."}. */
        private fun responder(ex: HttpExchange, method: String?, handler: () -> Unit) {
            ex.use {
                try {
                    val exacta = ex.httpContext.path.endsWith("/") || ex.requestURI.path == ex.httpContext.path
                    if (!exacta) error(ex, 404, "Ruta no encontrada: ${ex.requestURI.path}")
                    else if (method != null && ex.requestMethod != method) error(ex, 405, "Método no permitido: ${ex.requestMethod}")
                    else handler()
                } catch (e: Exception) {
                    error(ex, 500, "Error interno del servidor: ${e.message ?: e.javaClass.simpleName}")
                }
            }
        }

        private fun recursos(ex: HttpExchange) {
            val query = parseQuery(ex.requestURI.rawQuery)
            val seccion = Imagenes.seccionDeCodigo(query["codigo"]) ?: Imagenes.seccionDeCategoria(query["categoria"])
            val host = ex.requestHeaders.getFirst("Host")?.takeIf { it.isNotBlank() } ?: "localhost:${ex.localAddress.port}"
            val lista = JSONArray()
            seccion?.let { Imagenes.deSeccion(it) }.orEmpty().forEach { img ->
                val url = "http://$host/api/imagenes/${img.archivo}"
                lista.put(JSONObject().put("id", img.id).put("nombre", img.nombre).put("thumbnailUrl", url).put("url", url))
            }
            json(ex, 200, lista.toString())
        }

        private fun imagen(ex: HttpExchange) {
            val archivo = ex.requestURI.path.removePrefix("/api/imagenes/")
            val bytes = Imagenes.porArchivo(archivo)?.bytes()
                ?: return error(ex, 404, "Imagen no encontrada: $archivo")
            enviar(ex, 200, "image/png", bytes)
        }

        private fun pptx(ex: HttpExchange) {
            val body = ex.requestBody.use { it.readBytes().toString(StandardCharsets.UTF_8) }
            val pedido = try {
                JSONObject(body)
            } catch (e: JSONException) {
                return error(ex, 400, "El cuerpo de la solicitud no es un JSON válido.")
            }
            val bytes = try {
                val items = pedido.optJSONArray("items")
                if (items == null || items.isEmpty) return error(ex, 400, "La lista del culto está vacía: no hay nada que generar.")
                PptxBuilder.build(pedido, items)
            } catch (e: JSONException) {
                return error(ex, 400, "Solicitud no válida: ${e.message}")
            }
            ex.responseHeaders.add("Content-Disposition", "attachment; filename=\"culto.pptx\"")
            enviar(ex, 200, "application/vnd.openxmlformats-officedocument.presentationml.presentation", bytes)
        }

        private fun parseQuery(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
                val (k, v) = pair.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                URLDecoder.decode(k, StandardCharsets.UTF_8) to URLDecoder.decode(v, StandardCharsets.UTF_8)
            }

        private fun json(ex: HttpExchange, status: Int, text: String) =
            enviar(ex, status, "application/json; charset=utf-8", text.toByteArray(StandardCharsets.UTF_8))

        private fun error(ex: HttpExchange, status: Int, mensaje: String) =
            json(ex, status, JSONObject().put("error", mensaje).toString())

        private fun enviar(ex: HttpExchange, status: Int, contentType: String, bytes: ByteArray) {
            ex.responseHeaders.set("Content-Type", contentType)
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
    }
}

fun main(args: Array<String>) {
    val server = StubServer.start(args.firstOrNull()?.toIntOrNull() ?: 8787)
    println("Celeste API (stand-in) escuchando en ${server.baseUrl}")
}
