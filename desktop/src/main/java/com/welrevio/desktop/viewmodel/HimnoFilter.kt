package com.welrevio.desktop.viewmodel

import com.welrevio.core.search.HimnoSearchIndex

/**
 * Filters and formats the Himnario search results.
 *
 * Searches through the pre-built [HimnoSearchIndex]; each result exposes how the
 * query matched (kind, snippet) so the UI can render it. The FAVORITOS filter
 * runs *after* the search, narrowing the result set down to saved hymns.
 */
internal class HimnoFilter {
    suspend operator fun invoke(
        index: HimnoSearchIndex,
        query: String,
        mode: HimnoFilterMode,
        favs: Set<Int>,
    ): List<HimnoDisplayItem> {
        val results = index.search(query)
        val filtered = when (mode) {
            HimnoFilterMode.TODOS -> results
            // Filtering after the search keeps the index's result order; an empty favs set yields
            // no results.
            HimnoFilterMode.FAVORITOS -> results.filter { it.himno.id in favs }
        }
        // Only himno, kind and snippet reach the UI.
        return filtered.map { HimnoDisplayItem(it.himno, it.kind, it.snippet, isFavorite = it.himno.id in favs) }
    }
}
