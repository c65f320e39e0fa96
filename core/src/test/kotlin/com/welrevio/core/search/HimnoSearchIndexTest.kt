/*
 * Checks HimnoSearchIndex over a fixed catalog of three hymns: a blank query, a number query, and
 * title and lyrics matches that ignore case and accents. found reduces each result to its id,
 * match kind and snippet, so each assertion compares both order and kind.
 */
package com.welrevio.core.search

import com.welrevio.core.model.Himno
import com.welrevio.core.search.HimnoSearch.MatchKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HimnoSearchIndexTest {
    private val index = HimnoSearchIndex.build(
        listOf(
            Himno(1, "Sublime Gracia", listOf("Sublime gracia del Señor\nque a un infeliz salvó", "Mi Dios, mi roca fuerte")),
            Himno(2, "Cuán Grande Es Él", listOf("Señor mi Dios, al contemplar los cielos, el firmamento y las estrellas mil, al oír tu voz")),
            Himno(3, "Castillo Fuerte", listOf("Castillo fuerte es nuestro Dios"))
        )
    )

    private fun found(query: String) = index.search(query).map { Triple(it.himno.id, it.kind, it.snippet) }

    @Test
    fun `a blank query gives the whole catalog in order`() {
        // A blank query lists the whole catalog in order, with no snippets.
        assertEquals(listOf(1, 2, 3).map { Triple(it, MatchKind.ALL, null) }, found("  "))
    }

    @Test
    fun `a number finds that hymn only`() {
        assertEquals(listOf(Triple(2, MatchKind.NUMBER, null)), found(" 2 "))
        // A number that is not in the catalog gives no results and does not fall back to a text
        // search.
        assertEquals(emptyList<Any>(), found("9"))
    }

    @Test
    fun `titles come first, then lyrics with the matching line`() {
        // Hymn 3 also has "fuerte" in its lyrics but appears once, as a title match; the snippet
        // is just the matching stanza.
        assertEquals(listOf(Triple(3, MatchKind.TITLE, null), Triple(1, MatchKind.LYRICS, "Mi Dios, mi roca fuerte")), found("fuerte"))
    }

    @Test
    fun `case and accents are ignored`() {
        assertEquals(listOf(Triple(2, MatchKind.TITLE, null)), found("CUAN grande es el"))
        // The query's words match in any order, and the snippet is the one line of the multi-line
        // stanza that matched.
        assertEquals(listOf(Triple(1, MatchKind.LYRICS, "que a un infeliz salvó")), found("Salvo INFELIZ"))
    }

    @Test
    fun `a long lyrics line is shortened around the word`() {
        val snippet = index.search("estrellas").single().snippet!!
        // The match is far into a long line, so the snippet is cut to at most 62 characters and
        // starts with an ellipsis.
        assertTrue(snippet.length <= 62 && "estrellas" in snippet && snippet.startsWith("…"), snippet)
    }
}
