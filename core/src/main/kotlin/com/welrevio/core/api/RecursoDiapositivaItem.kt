package com.welrevio.core.api

/** A background image the server offers for a section (the cover or a special part). */
data class RecursoDiapositivaItem(
    val id: String?,
    val nombre: String?,
    val thumbnailUrl: String?,
    val url: String?,
    /** An inline image payload (base64) the server may send instead of a thumbnail URL. */
    val plp: String? = null
) {
    val safeId: String get() = id?.trim().orEmpty()
    val safeNombre: String get() = nombre?.trim()?.takeIf { it.isNotBlank() } ?: safeId
    val safeTitulo: String get() = safeNombre
    val displayName: String get() = safeNombre
    val effectiveThumbnail: String? get() = thumbnailUrl?.takeIf { it.isNotBlank() } ?: effectiveFullUrl
    val effectiveFullUrl: String? get() = url?.takeIf { it.isNotBlank() } ?: thumbnailUrl?.takeIf { it.isNotBlank() }
}
