/*
 * Models what the projection screen shows, one value per slide: a hymn stanza, the culto cover, or
 * a special service-order slide. Each variant derives its own title and subtitle from its fields.
 * The companion turns a single hymn, or a whole culto's item list, into an ordered slide list.
 * Culto slides carry the item's position, the item count and the assigned encargado, which lets
 * the screen show progress through the service.
 */
package com.welrevio.desktop.projection

import com.welrevio.core.model.Himno
import com.welrevio.core.model.LiturgiaItem

/**
 * A single "slide" in the projection.
 * Represents one stanza (hoja) of a hymn, the cover (portada) of the culto, or one special slide of the service order.
 *
 * @param itemIndexInCulto  0-based index of the item inside the active culto (null = outside culto)
 * @param totalItemsInCulto total number of items in the active culto (null = outside culto)
 * @param encargado         the name of the staff assigned to this item (null = no encargado assigned)
 */
sealed class ProjectionSlide {
    abstract val title: String
    abstract val subtitle: String
    /**
     * Index and total are null when a slide is built from a lone hymn rather than from a culto.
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
        override val encargado: String? = null,
    ) : ProjectionSlide() {
        override val title: String get() = "$himnoId. $himnoNombre"
        // hojaIndex is 0-based, so the label adds 1: index 0 of 3 stanzas reads "Estrofa 1 de 3".
        override val subtitle: String get() = "Estrofa ${hojaIndex + 1} de $totalHojas"
    }

    data class PortadaSlide(
        val portadaId: String? = null,
        val imageUrl: String? = null,
        override val itemIndexInCulto: Int? = null,
        override val totalItemsInCulto: Int? = null,
        override val encargado: String? = null,
    ) : ProjectionSlide() {
        override val title: String get() = "Portada del Culto"
        /**
         * A null or blank portadaId falls back to the standard label, not an empty subtitle.
         */
        override val subtitle: String get() = portadaId?.takeIf { it.isNotBlank() } ?: "Estándar (Bienvenidos)"
    }

    data class SpecialSlide(
        val slideId: Int,
        val slideTitle: String,
        val slideDescription: String,
        val iconKey: String,
        val fondoId: String? = null,
        val imageUrl: String? = null,
        val itemInstanceId: Long? = null,
        override val itemIndexInCulto: Int? = null,
        override val totalItemsInCulto: Int? = null,
        override val encargado: String? = null,
    ) : ProjectionSlide() {
        override val title: String get() = slideTitle
        /**
         * A fondo is appended after a bullet, so "Oración" with fondo "azul" becomes "Oración •
         * azul"; a blank fondo leaves only the description.
         */
        override val subtitle: String get() = if (fondoId.isNullOrBlank()) slideDescription else "$slideDescription • $fondoId"
    }

    companion object {
        /** Expand a single hymn into its per-stanza slides (no culto context). */
        fun fromHimno(himno: Himno): List<ProjectionSlide> {
            val hojas = himno.hojas
            // A hymn with no stanzas still yields one slide with empty text and totalHojas 1, so
            // its subtitle reads "Estrofa 1 de 1" and the hymn stays visible.
            if (hojas.isEmpty()) return listOf(HimnoSlide(himno.id, himno.nombre, 0, 1, ""))
            // No culto context is passed, so the index, total and encargado keep their null
            // defaults.
            return hojas.mapIndexed { index, texto ->
                HimnoSlide(himno.id, himno.nombre, index, hojas.size, texto)
            }
        }

        /** Expand all items of an active culto, carrying each item's index & total so the
         *  projection can show a "culto progress" indicator. */
        fun fromCulto(
            items: List<LiturgiaItem>,
            portadaId: String? = null,
            includePortada: Boolean = false,
            resolvePortadaUrl: (String) -> String? = { null },
            resolveSpecialUrl: (Int, String) -> String? = { _, _ -> null }
        ): List<ProjectionSlide> {
            val slides = mutableListOf<ProjectionSlide>()
            // Counts items, not slides: two hymns of three stanzas each give six slides but a
            // total of 2.
            val total = items.size
            
            // The cover is added only for a non-empty culto. It carries the total but no item
            // index, so it does not shift the items' positions.
            if (includePortada && items.isNotEmpty()) {
                // Trimming first means a whitespace-only id counts as absent, and the URL resolver
                // is never called with it.
                val cleanPortadaId = portadaId?.trim()?.takeIf { it.isNotBlank() }
                val url = cleanPortadaId?.let { resolvePortadaUrl(it) }
                slides.add(PortadaSlide(cleanPortadaId, url, null, total, null))
            }

            // Every stanza of one hymn shares the same itemIdx, so progress moves per item, not
            // per slide.
            items.forEachIndexed { itemIdx, item ->
                when (item) {
                    is LiturgiaItem.HimnoItem -> {
                        val hojas = item.himno.hojas
                        // Same empty-stanza placeholder as fromHimno, but with culto position and
                        // encargado attached.
                        if (hojas.isEmpty()) {
                            slides.add(
                                HimnoSlide(
                                    item.himno.id, item.himno.nombre, 0, 1, "",
                                    itemIdx, total, encargado = item.encargado
                                ),
                            )
                        } else {
                            hojas.forEachIndexed { hIdx, texto ->
                                slides.add(
                                    HimnoSlide(
                                        item.himno.id,
                                        item.himno.nombre,
                                        hIdx,
                                        hojas.size,
                                        texto,
                                        itemIdx,
                                        total,
                                        encargado = item.encargado
                                    ),
                                )
                            }
                        }
                    }

                    is LiturgiaItem.SpecialSlideItem -> {
                        // As with the cover, a blank fondo skips the resolver, leaving both
                        // fondoId and imageUrl null.
                        val cleanFondo = item.fondo?.trim()?.takeIf { it.isNotBlank() }
                        val url = cleanFondo?.let { f ->
                            resolveSpecialUrl(item.specialSlide.id, f)
                        }
                        slides.add(
                            SpecialSlide(
                                slideId = item.specialSlide.id,
                                slideTitle = item.specialSlide.title,
                                slideDescription = item.specialSlide.description,
                                iconKey = item.specialSlide.iconKey,
                                fondoId = cleanFondo,
                                imageUrl = url,
                                itemInstanceId = item.instanceId,
                                itemIndexInCulto = itemIdx,
                                totalItemsInCulto = total,
                                encargado = item.encargado,
                            ),
                        )
                    }
                }
            }
            // Order is the cover first, if present, then each item's slides in item order.
            return slides
        }
    }
}
