// Stand-in for the Celeste API server: the background images it ships (resources imagenes/*.png), by section.
package com.welrevio.stubs

internal object Imagenes {
    data class Imagen(val id: String, val nombre: String) {
        val archivo: String get() = "$id.png"
        val seccion: String get() = id.substringBeforeLast('-')
        fun bytes(): ByteArray? = Imagenes::class.java.getResourceAsStream("/imagenes/$archivo")?.use { it.readBytes() }
    }

    /** Readable names of the shipped files; a file that is not here is not served. */
    private val TODAS = listOf(
        Imagen("portada-1", "Amanecer"),
        Imagen("portada-2", "Cielo sereno"),
        Imagen("oracion-1", "Monte de oración"),
        Imagen("oracion-2", "Huerto en calma"),
        Imagen("lectura-1", "Libro abierto"),
        Imagen("lectura-2", "Fuente de agua"),
        Imagen("estudio-1", "Lámpara"),
        Imagen("estudio-2", "Sendero"),
        Imagen("santa_cena-1", "Copa"),
        Imagen("santa_cena-2", "Pan partido"),
        Imagen("ofrenda-1", "Semilla"),
        Imagen("ofrenda-2", "Cosecha")
    ).filter { Imagenes::class.java.getResource("/imagenes/${it.archivo}") != null }

    /** The special slides' ids (as the program's codigo) and their icon keys. */
    private val CODIGOS = mapOf("portada" to "portada", "1" to "oracion", "2" to "lectura", "3" to "estudio",
        "4" to "santa_cena", "5" to "ofrenda")

    fun seccionDeCodigo(codigo: String?): String? = CODIGOS[codigo?.trim()]

    fun seccionDeCategoria(categoria: String?): String? = categoria?.trim()?.takeIf { it in CODIGOS.values }

    fun deSeccion(seccion: String): List<Imagen> = TODAS.filter { it.seccion == seccion }

    fun porId(id: String?): Imagen? = TODAS.find { it.id == id?.trim() }

    /** Only names from the index: nothing outside imagenes/ can be reached. */
    fun porArchivo(archivo: String): Imagen? = TODAS.find { it.archivo == archivo }
}
