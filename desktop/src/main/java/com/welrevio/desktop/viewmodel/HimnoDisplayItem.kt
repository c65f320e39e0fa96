/*
 * Bundles a Himno with its HimnoSearch match kind, optional snippet text and favorite flag.
 */
package com.welrevio.desktop.viewmodel

import com.welrevio.core.model.Himno
import com.welrevio.core.search.HimnoSearch

data class HimnoDisplayItem(
    val himno: Himno,
    val matchKind: HimnoSearch.MatchKind = HimnoSearch.MatchKind.ALL,
    val snippet: String? = null,
    val isFavorite: Boolean = false
)
