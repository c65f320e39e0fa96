package com.welrevio.core.model

/** A special part of the service order (prayer, reading…), drawn with the icon named by [iconKey]. */
data class SpecialSlide(
    val id: Int,
    val title: String,
    val description: String,
    val iconKey: String
)

/** The special parts the service order offers. */
object SpecialSlides {
    val ORACION = SpecialSlide(1, "Oración", "Momento de oración", "oracion")
    val LECTURA_BIBLICA = SpecialSlide(2, "Lectura Bíblica", "Lectura de la Palabra", "lectura")
    val ESTUDIO_BIBLICO = SpecialSlide(3, "Estudio Bíblico", "Predicación y estudio de la Palabra", "estudio")
    val SANTA_CENA = SpecialSlide(4, "Santa Cena", "Participación de la Cena del Señor", "santa_cena")
    val OFRENDA = SpecialSlide(5, "Ofrenda", "Momento de la ofrenda", "ofrenda")

    val ALL: List<SpecialSlide> = listOf(ORACION, LECTURA_BIBLICA, ESTUDIO_BIBLICO, SANTA_CENA, OFRENDA)
}
