package com.welrevio.core.model

/**
 * One part of the service order. [instanceId] tells apart two entries of the same hymn or part;
 * [id] is the same identity as text.
 */
sealed class LiturgiaItem {
    abstract val instanceId: Long
    abstract val title: String
    abstract val encargado: String?

    val id: String get() = instanceId.toString()

    data class HimnoItem(
        val himno: Himno,
        override val instanceId: Long,
        override val encargado: String? = null
    ) : LiturgiaItem() {
        override val title: String get() = "${himno.id}. ${himno.nombre}"
    }

    data class SpecialSlideItem(
        val specialSlide: SpecialSlide,
        override val instanceId: Long,
        override val encargado: String? = null,
        /** Id of the chosen background image; null is the plain («Estándar») slide. */
        val fondo: String? = null
    ) : LiturgiaItem() {
        override val title: String get() = specialSlide.title
    }
}
