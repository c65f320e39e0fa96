package com.welrevio.core.repository

import com.welrevio.core.api.CelesteApi
import com.welrevio.core.api.RecursoDiapositivaItem
import com.welrevio.core.model.Himno
import com.welrevio.core.model.LiturgiaItem
import com.welrevio.core.model.SpecialSlide
import com.welrevio.core.storage.CelestePaths
import java.io.File
import kotlinx.coroutines.flow.StateFlow

/** What «Guardar offline» did. */
data class PrefetchSummary(
    val imagesDownloaded: Int,
    val imagesAlreadyCached: Int,
    val imagesFailed: Int,
    val catalogsFailed: Int
) {
    val totalCachedOrDownloaded: Int get() = imagesDownloaded + imagesAlreadyCached
}

class HimnosRepository(
    val storageDirectory: File = CelestePaths.defaultStorageDir(),
    baseUrl: String = CelesteApi.baseUrl()
) {
    val himnos: StateFlow<List<Himno>> get() = TODO()
    val favoritosIds: StateFlow<Set<Int>> get() = TODO()
    val listaCulto: StateFlow<List<LiturgiaItem>> get() = TODO()
    val isLoading: StateFlow<Boolean> get() = TODO()
    val error: StateFlow<String?> get() = TODO()
    val isReady: StateFlow<Boolean> get() = TODO()
    val lastUpdatedMillis: StateFlow<Long> get() = TODO()
    val cachedImageCount: StateFlow<Int> get() = TODO()

    fun toggleFavorito(himnoId: Int): Unit = TODO()
    fun agregarAListaCulto(himno: Himno): Long = TODO()
    fun agregarEspecialAListaCulto(specialSlide: SpecialSlide): Long = TODO()
    /** The removed item with its former position, for [restaurarEnListaCulto]; null if absent. */
    fun removerDeListaCulto(instanceId: Long): IndexedValue<LiturgiaItem>? = TODO()
    fun restaurarEnListaCulto(removed: IndexedValue<LiturgiaItem>): Unit = TODO()
    /** Empties the order and returns what it held. */
    fun limpiarListaCulto(): List<LiturgiaItem> = TODO()
    fun restaurarListaCulto(items: List<LiturgiaItem>): Unit = TODO()
    fun moverItemListaCulto(instanceId: Long, offset: Int): Unit = TODO()
    fun actualizarEncargado(instanceId: Long, encargado: String?): Unit = TODO()
    fun seleccionarFondoEspecial(instanceId: Long, fondoId: String?): Unit = TODO()

    fun recursosEnCache(codigo: String?, categoria: String?): List<RecursoDiapositivaItem> = TODO()
    suspend fun refrescarRecursosDiapositivas(codigo: String?, categoria: String?): Result<List<RecursoDiapositivaItem>> = TODO()
    suspend fun descargarRecursosBytes(url: String): Result<ByteArray> = TODO()
    suspend fun cacheImage(url: String): Boolean = TODO()
    suspend fun prefetchSlideResources(onProgress: (done: Int, total: Int) -> Unit): Result<PrefetchSummary> = TODO()
    suspend fun refreshHimnosFromServer(): Boolean = TODO()
    suspend fun generarPptx(
        items: List<LiturgiaItem>,
        target: File,
        aspectRatio: String,
        usuario: String,
        portadaId: String?
    ): Result<File> = TODO()

    fun shutdown(): Unit = TODO()
}
