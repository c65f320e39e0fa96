package com.welrevio.core.repository

import com.welrevio.core.api.ApiErrors
import com.welrevio.core.api.CelesteApi
import com.welrevio.core.api.RecursoDiapositivaItem
import com.welrevio.core.api.SlideResourceSpecs
import com.welrevio.core.model.Himno
import com.welrevio.core.model.LiturgiaItem
import com.welrevio.core.model.SpecialSlide
import com.welrevio.core.storage.AtomicFiles
import com.welrevio.core.storage.CelestePaths
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** What «Guardar offline» did. */
data class PrefetchSummary(
    val imagesDownloaded: Int,
    val imagesAlreadyCached: Int,
    val imagesFailed: Int,
    val catalogsFailed: Int
) {
    val totalCachedOrDownloaded: Int get() = imagesDownloaded + imagesAlreadyCached
}

/**
 * Everything the program keeps or asks the server for: the hymn catalog (cached in
 * `himnos.json`), the favourites (`favoritos.json`), the service order (in memory), the
 * background lists (`recursos/<clave>.json`) and images (`imagenes/`), and the PPTX.
 */
class HimnosRepository(
    val storageDirectory: File = CelestePaths.defaultStorageDir(),
    baseUrl: String = CelesteApi.baseUrl()
) {
    private val api = CelesteApi(baseUrl)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val catalogFile = File(storageDirectory, "himnos.json")
    private val favoritosFile = File(storageDirectory, "favoritos.json")
    private val recursosDir = File(storageDirectory, "recursos")
    private val imagenesDir = File(storageDirectory, "imagenes")
    private val nextInstanceId = AtomicLong(1)

    // The cached catalog is shown at once; the server refresh launched below may replace it.
    private val cachedCatalog: List<Himno>? =
        runCatching { CelesteApi.parseHimnos(catalogFile.readText()) }.getOrNull()

    private val _himnos = MutableStateFlow(cachedCatalog.orEmpty())
    val himnos: StateFlow<List<Himno>> = _himnos.asStateFlow()

    private val _favoritosIds = MutableStateFlow(
        runCatching {
            JSONArray(favoritosFile.readText()).let { a -> (0 until a.length()).map { a.getInt(it) }.toSet() }
        }.getOrDefault(emptySet())
    )
    val favoritosIds: StateFlow<Set<Int>> = _favoritosIds.asStateFlow()

    private val _listaCulto = MutableStateFlow<List<LiturgiaItem>>(emptyList())
    val listaCulto: StateFlow<List<LiturgiaItem>> = _listaCulto.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _isReady = MutableStateFlow(cachedCatalog != null)
    val isReady: StateFlow<Boolean> = _isReady.asStateFlow()

    // When the catalog was last fetched: the cache file's modification time.
    private val _lastUpdatedMillis = MutableStateFlow(if (cachedCatalog != null) catalogFile.lastModified() else 0L)
    val lastUpdatedMillis: StateFlow<Long> = _lastUpdatedMillis.asStateFlow()

    private val _cachedImageCount = MutableStateFlow(contarImagenes())
    val cachedImageCount: StateFlow<Int> = _cachedImageCount.asStateFlow()

    init {
        scope.launch { refreshHimnosFromServer() }
    }

    // ---- Favoritos ----

    fun toggleFavorito(himnoId: Int) {
        _favoritosIds.update { if (himnoId in it) it - himnoId else it + himnoId }
        runCatching { escribir(favoritosFile, JSONArray(_favoritosIds.value.sorted()).toString()) }
    }

    // ---- Orden del culto ----

    fun agregarAListaCulto(himno: Himno): Long {
        val instanceId = nextInstanceId.getAndIncrement()
        _listaCulto.update { it + LiturgiaItem.HimnoItem(himno, instanceId) }
        return instanceId
    }

    fun agregarEspecialAListaCulto(specialSlide: SpecialSlide): Long {
        val instanceId = nextInstanceId.getAndIncrement()
        _listaCulto.update { it + LiturgiaItem.SpecialSlideItem(specialSlide, instanceId) }
        return instanceId
    }

    /** The removed item with its former position, for [restaurarEnListaCulto]; null if absent. */
    fun removerDeListaCulto(instanceId: Long): IndexedValue<LiturgiaItem>? {
        var removido: IndexedValue<LiturgiaItem>? = null
        _listaCulto.update { lista ->
            val index = lista.indexOfFirst { it.instanceId == instanceId }
            removido = if (index >= 0) IndexedValue(index, lista[index]) else null
            if (index >= 0) lista.filterIndexed { i, _ -> i != index } else lista
        }
        return removido
    }

    fun restaurarEnListaCulto(removed: IndexedValue<LiturgiaItem>) {
        _listaCulto.update { lista ->
            lista.toMutableList().apply { add(removed.index.coerceIn(0, lista.size), removed.value) }
        }
    }

    /** Empties the order and returns what it held. */
    fun limpiarListaCulto(): List<LiturgiaItem> = _listaCulto.getAndUpdate { emptyList() }

    fun restaurarListaCulto(items: List<LiturgiaItem>) {
        _listaCulto.value = items
    }

    fun moverItemListaCulto(instanceId: Long, offset: Int) {
        _listaCulto.update { lista ->
            val from = lista.indexOfFirst { it.instanceId == instanceId }
            val to = (from + offset).coerceIn(0, lista.size - 1)
            if (from < 0 || from == to) lista
            else lista.toMutableList().apply { add(to, removeAt(from)) }
        }
    }

    fun actualizarEncargado(instanceId: Long, encargado: String?) {
        val valor = encargado?.takeIf { it.isNotBlank() }
        _listaCulto.update { lista ->
            lista.map { item ->
                if (item.instanceId != instanceId) item
                else when (item) {
                    is LiturgiaItem.HimnoItem -> item.copy(encargado = valor)
                    is LiturgiaItem.SpecialSlideItem -> item.copy(encargado = valor)
                }
            }
        }
    }

    fun seleccionarFondoEspecial(instanceId: Long, fondoId: String?) {
        val fondo = fondoId?.trim()?.takeIf { it.isNotBlank() }
        _listaCulto.update { lista ->
            lista.map { item ->
                if (item is LiturgiaItem.SpecialSlideItem && item.instanceId == instanceId) item.copy(fondo = fondo)
                else item
            }
        }
    }

    // ---- Catálogo ----

    /** Fetches the catalog, caches it and publishes it; false (and [error] when nothing is shown) on failure. */
    suspend fun refreshHimnosFromServer(): Boolean = withContext(Dispatchers.IO) {
        _isLoading.value = true
        try {
            val lista = api.himnos()
            escribir(catalogFile, CelesteApi.himnosToJson(lista))
            _himnos.value = lista
            _lastUpdatedMillis.value = catalogFile.lastModified()
            _isReady.value = true
            _error.value = null
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (!_isReady.value) _error.value = ApiErrors.friendlyMessage(e)
            false
        } finally {
            _isLoading.value = false
        }
    }

    // ---- Fondos e imágenes ----

    private fun recursosFile(codigo: String?, categoria: String?): File {
        val key = codigo ?: categoria ?: "default"
        return File(recursosDir, key.replace(Regex("[^A-Za-z0-9_-]"), "_") + ".json")
    }

    fun recursosEnCache(codigo: String?, categoria: String?): List<RecursoDiapositivaItem> =
        runCatching { CelesteApi.parseRecursos(recursosFile(codigo, categoria).readText()) }.getOrDefault(emptyList())

    suspend fun refrescarRecursosDiapositivas(codigo: String?, categoria: String?): Result<List<RecursoDiapositivaItem>> =
        resultOf {
            api.recursos(codigo, categoria).also {
                escribir(recursosFile(codigo, categoria), CelesteApi.recursosToJson(it))
            }
        }

    private fun imageFile(url: String): File {
        val hash = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(imagenesDir, "$hash.img")
    }

    private fun contarImagenes(): Int = imagenesDir.listFiles { f -> f.isFile && f.name.endsWith(".img") }?.size ?: 0

    /** The image from the cache when it is there, else from the server (not stored). */
    suspend fun descargarRecursosBytes(url: String): Result<ByteArray> = resultOf {
        val file = imageFile(url)
        if (file.isFile) file.readBytes() else api.bytes(url)
    }

    /** Downloads [url] into the image cache unless it is already there; false when the download fails. */
    suspend fun cacheImage(url: String): Boolean = resultOf {
        val file = imageFile(url)
        if (!file.isFile) {
            val bytes = api.bytes(url)
            imagenesDir.mkdirs()
            val tmp = File.createTempFile("img", ".tmp", imagenesDir)
            tmp.writeBytes(bytes)
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            _cachedImageCount.value = contarImagenes()
        }
    }.isSuccess

    /** Refreshes every section's list (or falls back to its cache) and caches all their images. */
    suspend fun prefetchSlideResources(onProgress: (done: Int, total: Int) -> Unit): Result<PrefetchSummary> =
        resultOf {
            var catalogsFailed = 0
            val urls = SlideResourceSpecs.ALL.flatMap { spec ->
                val recursos = refrescarRecursosDiapositivas(spec.codigo, spec.categoria).getOrElse {
                    catalogsFailed++
                    recursosEnCache(spec.codigo, spec.categoria)
                }
                recursos.flatMap { listOfNotNull(it.effectiveFullUrl, it.effectiveThumbnail) }
            }.distinct()
            var downloaded = 0
            var alreadyCached = 0
            var failed = 0
            onProgress(0, urls.size)
            urls.forEachIndexed { i, url ->
                when {
                    imageFile(url).isFile -> alreadyCached++
                    cacheImage(url) -> downloaded++
                    else -> failed++
                }
                onProgress(i + 1, urls.size)
            }
            PrefetchSummary(downloaded, alreadyCached, failed, catalogsFailed)
        }

    // ---- PPTX ----

    /** Posts the order to the server and writes the returned .pptx to [target]. */
    suspend fun generarPptx(
        items: List<LiturgiaItem>,
        target: File,
        aspectRatio: String,
        usuario: String,
        portadaId: String?
    ): Result<File> = resultOf {
        val body = JSONObject()
            .put("aspectRatio", aspectRatio)
            .put("usuario", usuario)
            .put("portadaId", portadaId ?: JSONObject.NULL)
            .put("items", JSONArray(items.map { item ->
                when (item) {
                    is LiturgiaItem.HimnoItem -> JSONObject().put("tipo", "himno").put(
                        "himno",
                        JSONObject().put("id", item.himno.id).put("nombre", item.himno.nombre)
                            .put("hojas", JSONArray(item.himno.hojas))
                    )
                    is LiturgiaItem.SpecialSlideItem -> JSONObject().put("tipo", "especial").put(
                        "especial",
                        JSONObject().put("id", item.specialSlide.id).put("title", item.specialSlide.title)
                            .put("description", item.specialSlide.description)
                            .put("iconKey", item.specialSlide.iconKey)
                    ).put("fondo", item.fondo ?: JSONObject.NULL)
                }.put("encargado", item.encargado ?: JSONObject.NULL)
            }))
        val bytes = api.pptx(body.toString())
        // A folder that refuses the write surfaces as FileNotFoundException / AccessDeniedException.
        target.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(target).use { it.write(bytes) }
        target
    }

    private fun escribir(file: File, text: String) {
        file.parentFile?.mkdirs()
        AtomicFiles.writeText(file, text)
    }

    fun shutdown() {
        scope.cancel()
    }

    /** Runs [block] on the IO dispatcher; failures become [Result.failure], cancellation still cancels. */
    private suspend fun <T> resultOf(block: suspend () -> T): Result<T> = withContext(Dispatchers.IO) {
        try {
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
