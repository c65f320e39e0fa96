// Stand-in for the Celeste API server: builds the service order's .pptx with Apache POI from the posted order.
package com.welrevio.stubs

import org.apache.poi.sl.usermodel.PictureData
import org.apache.poi.sl.usermodel.TextParagraph
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xslf.usermodel.XSLFSlide
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.awt.Dimension
import java.awt.geom.Rectangle2D
import java.io.ByteArrayOutputStream

internal object PptxBuilder {
    /** The cover first, then one slide per stanza of each hymn and one per special part. */
    fun build(pedido: JSONObject, items: JSONArray): ByteArray = XMLSlideShow().use { ppt ->
        ppt.pageSize = if (pedido.optString("aspectRatio") == "4:3") Dimension(720, 540) else Dimension(960, 540)
        pedido.optString("usuario").takeIf { it.isNotBlank() }?.let { ppt.properties.coreProperties.creator = it }
        val portada = Imagenes.porId(pedido.optString("portadaId"))?.takeIf { it.seccion == "portada" }
            ?: Imagenes.deSeccion("portada").random()
        ppt.createSlide().also { fondo(ppt, it, portada) }
            .also { texto(it, "Orden del culto", 40.0, alto(ppt) - 120.0, ancho(ppt) - 80.0, 70.0, 36.0, negrita = true) }

        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: throw JSONException("el elemento ${i + 1} de la lista no es un objeto")
            val encargado = item.optString("encargado").trim()
            when (val tipo = item.optString("tipo")) {
                "himno" -> {
                    val himno = item.optJSONObject("himno")?.takeIf { it.has("id") && it.has("nombre") }
                        ?: throw JSONException("el himno en la posición ${i + 1} no trae id y nombre")
                    val titulo = "${himno.opt("id")}. ${himno.optString("nombre")}"
                    val hojas = himno.optJSONArray("hojas")?.map { it.toString() }.orEmpty().ifEmpty { listOf("") }
                    hojas.forEach { hoja ->
                        val slide = ppt.createSlide()
                        texto(slide, titulo, 40.0, 20.0, ancho(ppt) - 80.0, 60.0, 28.0, negrita = true)
                        texto(slide, hoja, 40.0, 95.0, ancho(ppt) - 80.0, alto(ppt) - 170.0, 30.0)
                        dirige(ppt, slide, encargado)
                    }
                }
                "especial" -> {
                    val especial = item.optJSONObject("especial")?.takeIf { it.has("title") }
                        ?: throw JSONException("la parte especial en la posición ${i + 1} no trae título")
                    val slide = ppt.createSlide()
                    Imagenes.porId(item.optString("fondo"))?.let { fondo(ppt, slide, it) }
                    texto(slide, especial.optString("title"), 40.0, alto(ppt) / 2 - 110.0, ancho(ppt) - 80.0, 80.0, 44.0, negrita = true)
                    val descripcion = especial.optString("description")
                    if (descripcion.isNotBlank()) texto(slide, descripcion, 40.0, alto(ppt) / 2 - 20.0, ancho(ppt) - 80.0, 100.0, 24.0)
                    dirige(ppt, slide, encargado)
                }
                else -> throw JSONException("tipo de elemento desconocido en la posición ${i + 1}: «$tipo»")
            }
        }
        ByteArrayOutputStream().also { ppt.write(it) }.toByteArray()
    }

    private fun ancho(ppt: XMLSlideShow) = ppt.pageSize.getWidth()
    private fun alto(ppt: XMLSlideShow) = ppt.pageSize.getHeight()

    private fun fondo(ppt: XMLSlideShow, slide: XSLFSlide, imagen: Imagenes.Imagen) {
        val bytes = imagen.bytes() ?: return
        slide.createPicture(ppt.addPicture(bytes, PictureData.PictureType.PNG)).anchor =
            Rectangle2D.Double(0.0, 0.0, ancho(ppt), alto(ppt))
    }

    private fun dirige(ppt: XMLSlideShow, slide: XSLFSlide, encargado: String) {
        if (encargado.isNotEmpty()) texto(slide, "Dirige: $encargado", 40.0, alto(ppt) - 60.0, ancho(ppt) - 80.0, 40.0, 18.0)
    }

    private fun texto(slide: XSLFSlide, text: String, x: Double, y: Double, w: Double, h: Double, size: Double, negrita: Boolean = false) {
        val box = slide.createTextBox()
        box.anchor = Rectangle2D.Double(x, y, w, h)
        box.text = text
        box.textParagraphs.forEach { p ->
            p.textAlign = TextParagraph.TextAlign.CENTER
            p.textRuns.forEach { r -> r.fontSize = size; r.isBold = negrita }
        }
    }
}
