package com.welrevio.core.model

/** A hymn of the catalog: its number, its title and the texts of its stanzas (hojas), in order. */
data class Himno(
    val id: Int,
    val nombre: String,
    val hojas: List<String>
)
