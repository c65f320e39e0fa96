package com.welrevio.core.search

import com.welrevio.core.model.Himno
import java.text.Normalizer

/** Search over a catalog: by number, by title and by the lyrics, ignoring case and accents. */
class HimnoSearchIndex(himnos: List<Himno>) {
    private val himnos: List<Himno> = himnos

    // Normalized once per catalog: each title, and each non-blank line of the stanzas beside its trimmed text.
    private val titulos: List<String> = himnos.map { normalizar(it.nombre) }
    private val lineas: List<List<Pair<String, String>>> = himnos.map { himno ->
        himno.hojas.flatMap { it.lines() }.map { it.trim() }.filter { it.isNotEmpty() }.map { it to normalizar(it) }
    }

    /** A blank query gives the whole catalog in order with [HimnoSearch.MatchKind.ALL]. */
    fun search(query: String): List<HimnoSearch.Result> {
        val texto = query.trim()
        if (texto.isEmpty()) return himnos.map { HimnoSearch.Result(it, HimnoSearch.MatchKind.ALL) }
        // A number is a hymn number and nothing else, so "12" shows hymn 12 alone.
        texto.toIntOrNull()?.let { numero ->
            return himnos.filter { it.id == numero }.map { HimnoSearch.Result(it, HimnoSearch.MatchKind.NUMBER) }
        }
        val palabras = normalizar(texto).split(NO_PALABRA).filter { it.isNotEmpty() }
        if (palabras.isEmpty()) return emptyList()

        val porTitulo = himnos.indices.filter { i -> palabras.all { it in titulos[i] } }
        // A hymn matches by its lyrics when every word is somewhere in them; the snippet is the line
        // holding the most of them (the first such line).
        val porLetra = (himnos.indices - porTitulo.toSet()).mapNotNull { i ->
            val letra = lineas[i]
            if (!palabras.all { p -> letra.any { p in it.second } }) return@mapNotNull null
            val linea = letra.maxBy { (_, normal) -> palabras.count { it in normal } }
            HimnoSearch.Result(himnos[i], HimnoSearch.MatchKind.LYRICS, recortar(linea, palabras))
        }
        return porTitulo.map { HimnoSearch.Result(himnos[it], HimnoSearch.MatchKind.TITLE) } + porLetra
    }

    companion object {
        private const val SNIPPET_MAX = 60
        private val MARCAS = Regex("\\p{M}+")
        private val NO_PALABRA = Regex("[^\\p{L}\\p{N}]+")

        fun build(himnos: List<Himno>): HimnoSearchIndex = HimnoSearchIndex(himnos)

        /** Lower case without accents: "Señor" and "senor" read the same. */
        private fun normalizar(texto: String): String =
            MARCAS.replace(Normalizer.normalize(texto, Normalizer.Form.NFD), "").lowercase()

        /** A long line is cut to [SNIPPET_MAX] characters around the first word found, marked with "…". */
        private fun recortar(linea: Pair<String, String>, palabras: List<String>): String {
            val (texto, normal) = linea
            if (texto.length <= SNIPPET_MAX) return texto
            val posicion = palabras.map { normal.indexOf(it) }.filter { it >= 0 }.minOrNull() ?: 0
            val inicio = (posicion - SNIPPET_MAX / 3).coerceIn(0, texto.length - SNIPPET_MAX)
            val fin = inicio + SNIPPET_MAX
            return (if (inicio > 0) "…" else "") + texto.substring(inicio, fin).trim() + (if (fin < texto.length) "…" else "")
        }
    }
}
