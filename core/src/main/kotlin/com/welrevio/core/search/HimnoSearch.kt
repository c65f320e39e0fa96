package com.welrevio.core.search

import com.welrevio.core.model.Himno

/** How a hymn matched a search, and the results the index hands out. */
object HimnoSearch {
    enum class MatchKind { ALL, NUMBER, TITLE, LYRICS }

    /** [snippet] is the matching line of the lyrics for a [MatchKind.LYRICS] match, else null. */
    data class Result(
        val himno: Himno,
        val kind: MatchKind,
        val snippet: String? = null
    )
}
