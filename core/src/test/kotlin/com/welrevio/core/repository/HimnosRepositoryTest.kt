/*
 * Tests HimnosRepository against a live StubServer started once for the class, and against the
 * base URL of a second server that was started and then stopped at once. Repositories share the
 * test's temporary directory, so a catalog or favourites file written by one can be read by the
 * next one built there. repo() records every instance, and the after-each hook shuts them all
 * down. Tests that need loaded data wait on isReady through loaded() before reading himnos.
 */
package com.welrevio.core.repository

import com.welrevio.core.api.ApiErrors
import com.welrevio.core.api.SlideResourceSpecs
import com.welrevio.core.model.LiturgiaItem
import com.welrevio.core.model.SpecialSlides
import com.welrevio.stubs.StubServer
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.AccessDeniedException
import java.util.zip.ZipFile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HimnosRepositoryTest {
    private lateinit var server: StubServer
    /** The address of a stand-in that was stopped: nothing answers there. */
    private lateinit var deadUrl: String
    private val repos = mutableListOf<HimnosRepository>()

    @TempDir
    lateinit var dir: File

    @BeforeAll
    fun startServer() {
        server = StubServer.start()
        // The server is stopped before its URL is kept, so every request to deadUrl fails to
        // connect.
        deadUrl = StubServer.start().let { it.stop(); it.baseUrl }
    }

    @AfterAll
    fun stopServer() = server.stop()

    @AfterEach
    fun shutdownRepos() = repos.forEach { it.shutdown() }

    /**
     * Every repository is kept in repos so shutdownRepos can stop it, including ones a test only
     * builds to read state back.
     */
    private fun repo(url: String = server.baseUrl) = HimnosRepository(dir, url).also { repos += it }

    /**
     * Suspends until isReady first emits true and then reads the catalog; after 10 seconds
     * withTimeout throws instead of hanging.
     */
    private suspend fun HimnosRepository.loaded() = withTimeout(10_000) { isReady.first { it }; himnos.value }

    @Test
    fun `catalog comes from the server, is cached and is served from the cache with the server down`() = runBlocking {
        val online = repo().loaded()
        assertTrue(online.isNotEmpty())
        assertTrue(File(dir, "himnos.json").isFile)

        // This repository can only reach the dead URL, so it must get its ready state, catalog and
        // timestamp from himnos.json alone.
        val offline = repo(deadUrl)
        assertTrue(offline.isReady.value)
        assertEquals(online, offline.himnos.value)
        assertTrue(offline.lastUpdatedMillis.value > 0)
        // The refresh fails, but with a cached catalog present the error stays null.
        assertFalse(offline.refreshHimnosFromServer())
        assertNull(offline.error.value)
    }

    @Test
    fun `no server and no cache gives a Spanish error`() = runBlocking {
        val r = repo(deadUrl)
        assertFalse(r.refreshHimnosFromServer())
        assertFalse(r.isReady.value)
        // The actual error is passed as the assertion message so a failure shows what was reported
        // instead.
        assertTrue(r.error.value!!.startsWith("Sin conexión con el servidor"), r.error.value)
    }

    @Test
    fun `favourites survive a new repository`() = runBlocking {
        val r = repo(deadUrl)
        r.toggleFavorito(3)
        r.toggleFavorito(5)
        // Toggling 3 a second time removes it, so only 5 is left; the fresh repository must read
        // that back from the directory.
        r.toggleFavorito(3)
        assertEquals(setOf(5), repo(deadUrl).favoritosIds.value)
    }

    @Test
    fun `undo of a removal puts the item back where it was`() = runBlocking {
        val r = repo(deadUrl)
        // Each call adds one special slide and returns its instance id, which the following
        // assertions use.
        val ids = SpecialSlides.ALL.take(3).map { r.agregarEspecialAListaCulto(it) }
        val removido = r.removerDeListaCulto(ids[1])!!
        assertEquals(listOf(ids[0], ids[2]), r.listaCulto.value.map { it.instanceId })
        // Removing an id that is already gone returns null and changes nothing.
        assertNull(r.removerDeListaCulto(ids[1]))
        r.restaurarEnListaCulto(removido)
        assertEquals(ids, r.listaCulto.value.map { it.instanceId })
    }

    @Test
    fun `move shifts an item and stops at the ends`() = runBlocking {
        val r = repo(deadUrl)
        val ids = SpecialSlides.ALL.take(3).map { r.agregarEspecialAListaCulto(it) }
        // Moving the first item by +1 swaps it with the second.
        r.moverItemListaCulto(ids[0], 1)
        assertEquals(listOf(ids[1], ids[0], ids[2]), r.listaCulto.value.map { it.instanceId })
        r.moverItemListaCulto(ids[2], 1)
        // The last item moved forward and the first item moved far backward both leave the order
        // unchanged.
        r.moverItemListaCulto(ids[1], -5)
        assertEquals(listOf(ids[1], ids[0], ids[2]), r.listaCulto.value.map { it.instanceId })
    }

    @Test
    fun `backgrounds are listed, cached, downloaded and prefetched`() = runBlocking {
        val r = repo()
        val spec = SlideResourceSpecs.PORTADA
        val lista = r.refrescarRecursosDiapositivas(spec.codigo, spec.categoria).getOrThrow()
        assertTrue(lista.isNotEmpty())
        assertEquals(lista, r.recursosEnCache(spec.codigo, spec.categoria))
        val png = r.descargarRecursosBytes(lista.first().effectiveFullUrl!!).getOrThrow()
        // 0x89 is the first byte of the PNG signature, so the download returned real image bytes.
        assertEquals(0x89.toByte(), png[0])

        var progreso = 0 to 0
        val summary = r.prefetchSlideResources { done, total -> progreso = done to total }.getOrThrow()
        assertEquals(0, summary.imagesFailed + summary.catalogsFailed)
        assertTrue(summary.imagesDownloaded > 0)
        // The last progress report must have done equal to total.
        assertEquals(progreso.second, progreso.first)
        assertEquals(summary.imagesDownloaded, r.cachedImageCount.value)
        // A second prefetch finds every image from the first already cached.
        assertEquals(summary.imagesDownloaded, r.prefetchSlideResources { _, _ -> }.getOrThrow().imagesAlreadyCached)
    }

    @Test
    fun `pptx of the order is written to the target`() = runBlocking {
        val r = repo()
        r.agregarAListaCulto(r.loaded().first())
        val especial = r.agregarEspecialAListaCulto(SpecialSlides.ORACION)
        r.actualizarEncargado(especial, "Juan")
        val target = File(dir, "salida/culto.pptx")
        val file = r.generarPptx(r.listaCulto.value, target, "16:9", "Invitado", null).getOrThrow()
        assertEquals(target, file)
        // A pptx is a zip archive, and each slide is stored under ppt/slides/.
        ZipFile(file).use { zip -> assertTrue(zip.entries().toList().any { it.name.startsWith("ppt/slides/slide") }) }
    }

    @Test
    fun `pptx into a folder that refuses the write fails with a write error`() = runBlocking {
        val r = repo()
        val item = LiturgiaItem.SpecialSlideItem(SpecialSlides.OFRENDA, 1)
        // A regular file used as the parent directory makes the write fail before any output
        // exists.
        val notAFolder = File(dir, "archivo").apply { writeText("x") }
        val error = r.generarPptx(listOf(item), File(notAFolder, "culto.pptx"), "4:3", "Invitado", null).exceptionOrNull()
        // Which exception appears depends on the platform, so both are accepted.
        assertTrue(error is FileNotFoundException || error is AccessDeniedException, "$error")
    }

    @Test
    fun `server refusal reaches the user as a Spanish message`() = runBlocking {
        // An empty order is sent to the server, which answers 400; friendlyMessage turns that into
        // Spanish text.
        val error = repo().generarPptx(emptyList(), File(dir, "vacio.pptx"), "16:9", "Invitado", null).exceptionOrNull()!!
        assertTrue(ApiErrors.friendlyMessage(error).startsWith("El servidor respondió con un error (400)"))
    }
}
