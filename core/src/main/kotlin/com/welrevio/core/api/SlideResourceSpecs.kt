package com.welrevio.core.api

import com.welrevio.core.model.SpecialSlides

/** The sections that have backgrounds: the cover, then one per special part keyed by its id. */
object SlideResourceSpecs {
    data class Spec(val cacheKey: String, val codigo: String?, val categoria: String?)

    val PORTADA = Spec("portada", "portada", "portada")

    val ALL: List<Spec> = listOf(PORTADA) +
        SpecialSlides.ALL.map { Spec(it.id.toString(), it.id.toString(), it.iconKey) }

    fun findRecurso(recursos: List<RecursoDiapositivaItem>, id: String?): RecursoDiapositivaItem? {
        val clean = id?.trim()?.takeIf { it.isNotBlank() } ?: return null
        return recursos.find { it.safeId == clean }
    }
}
