package com.welrevio.desktop.projection

import com.welrevio.core.model.Himno

/**
 * Sealed, so a when over ProjectionSlide covering both subclasses needs no else branch.
 */
sealed class ProjectionSlide {
    abstract val title: String
    abstract val subtitle: String
    /**
     * Null when the slide comes from fromHimno, which leaves the culto fields at their defaults.
     */
    abstract val itemIndexInCulto: Int?
    abstract val totalItemsInCulto: Int?
    abstract val encargado: String?

    data class HimnoSlide(
        val himnoId: Int,
        val himnoNombre: String,
        val hojaIndex: Int,
        val totalHojas: Int,
        val texto: String,
        override val itemIndexInCulto: Int? = null,
        override val totalItemsInCulto: Int? = null,
        override val encargado: String? = null
    ) : ProjectionSlide() {
        override val title: String get() = "$himnoId. $himnoNombre"
        // hojaIndex is zero-based but shown one-based: index 2 of 5 hojas reads "Estrofa 3 de 5".
        override val subtitle: String get() = "Estrofa ${hojaIndex + 1} de $totalHojas"
    }

    data class SpecialSlide(
        val slideId: Int,
        val slideTitle: String,
        val slideDescription: String,
        val iconKey: String,
        override val itemIndexInCulto: Int? = null,
        override val totalItemsInCulto: Int? = null,
        override val encargado: String? = null
    ) : ProjectionSlide() {
        override val title: String get() = slideTitle
        override val subtitle: String get() = slideDescription
    }

    companion object {
        fun fromHimno(himno: Himno): List<ProjectionSlide> {
            val hojas = himno.hojas
            // A hymn with no hojas still yields one blank slide, so the list is never empty and
            // the subtitle reads "Estrofa 1 de 1".
            if (hojas.isEmpty()) return listOf(HimnoSlide(himno.id, himno.nombre, 0, 1, ""))
            return hojas.mapIndexed { index, texto ->
                HimnoSlide(
                    himnoId = himno.id,
                    himnoNombre = himno.nombre,
                    hojaIndex = index,
                    totalHojas = hojas.size,
                    texto = texto
                )
            }
        }

        fun fromCulto(items: List<com.welrevio.core.model.LiturgiaItem>): List<ProjectionSlide> {
            val slides = mutableListOf<ProjectionSlide>()
            // Counts liturgy items, not slides: a hymn with 4 hojas plus one special slide gives
            // 2, while producing 5 slides.
            val totalItems = items.size

            // Slides follow item order, then hoja order within a hymn; each hymn's hoja slides
            // stay contiguous.
            items.forEachIndexed { itemIdx, item ->
                when (item) {
                    is com.welrevio.core.model.LiturgiaItem.HimnoItem -> {
                        val hojas = item.himno.hojas
                        // Same placeholder rule as fromHimno, so every item yields at least one
                        // slide and each itemIndexInCulto value appears.
                        if (hojas.isEmpty()) {
                            slides += HimnoSlide(
                                himnoId = item.himno.id,
                                himnoNombre = item.himno.nombre,
                                hojaIndex = 0,
                                totalHojas = 1,
                                texto = "",
                                itemIndexInCulto = itemIdx,
                                totalItemsInCulto = totalItems,
                                encargado = item.encargado
                            )
                        } else {
                            hojas.forEachIndexed { hIdx, texto ->
                                slides += HimnoSlide(
                                    himnoId = item.himno.id,
                                    himnoNombre = item.himno.nombre,
                                    hojaIndex = hIdx,
                                    totalHojas = hojas.size,
                                    texto = texto,
                                    itemIndexInCulto = itemIdx,
                                    totalItemsInCulto = totalItems,
                                    encargado = item.encargado
                                )
                            }
                        }
                    }
                    is com.welrevio.core.model.LiturgiaItem.SpecialSlideItem -> {
                        slides += SpecialSlide(
                            slideId = item.specialSlide.id,
                            slideTitle = item.specialSlide.title,
                            slideDescription = item.specialSlide.description,
                            iconKey = item.specialSlide.iconKey,
                            itemIndexInCulto = itemIdx,
                            totalItemsInCulto = totalItems,
                            encargado = item.encargado
                        )
                    }
                }
            }
            return slides
        }
    }
}
