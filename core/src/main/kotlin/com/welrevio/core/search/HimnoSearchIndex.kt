package com.welrevio.core.search

import com.welrevio.core.model.Himno

/** Search over a catalog: by number, by title and by the lyrics, ignoring case and accents. */
class HimnoSearchIndex(himnos: List<Himno>) {
    private val himnos: List<Himno> = himnos

    /** A blank query gives the whole catalog in order with [HimnoSearch.MatchKind.ALL]. */
    fun search(query: String): List<HimnoSearch.Result> = TODO()

    companion object {
        fun build(himnos: List<Himno>): HimnoSearchIndex = HimnoSearchIndex(himnos)
    }
}
