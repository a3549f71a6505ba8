/*
 * Paints a profile's enabled image layers and then the scoreboard onto a canvas. Drawing uses
 * fixed 1920×1080 coordinates scaled by the target width alone, so the target height does not
 * change the layout. bitmap creates a new ARGB bitmap, optionally fills it with a background, and
 * delegates to dibujar. Both entry points are synchronized because they share one Paint whose
 * alpha changes per layer.
 */
package cl.ixletra.voleylive.diseno

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import cl.ixletra.voleylive.marcador.DatosMarcador
import cl.ixletra.voleylive.marcador.DibujanteMarcador
import cl.ixletra.voleylive.marcador.EstiloMarcador

/**
 * Compone las capas visibles de un perfil y el marcador sobre un lienzo lógico de 1920×1080,
 * escalado al ancho real del destino.
 */
object Lienzo {
    private const val MX = 63f    // margen lateral
    private const val MY = 54f    // margen vertical

    private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    fun estilo(perfil: Perfil): EstiloMarcador =
        EstiloMarcador(perfil.plantilla, perfil.acento, perfil.texto, Imagenes.cargar(perfil.fondo))

    @Synchronized
    fun dibujar(c: Canvas, w: Int, h: Int, perfil: Perfil, visibles: Set<String>, datos: DatosMarcador?) {
        // For a 1280-pixel-wide target s is about 0.667, so logical x 1920 lands on pixel 1280.
        val s = w / 1920f
        c.save()
        c.scale(s, s)
        for (capa in perfil.capas) {
            if (capa.id !in visibles) continue
            val bmp = Imagenes.cargar(capa.archivo) ?: continue
            // Maps percent to 0..255 with integer division: opacity 50 gives 127.
            val alfa = capa.opacidad * 255 / 100
            if (capa.posicion == PosicionCapa.PANTALLA_COMPLETA) {
                DibujanteMarcador.cubrir(c, bmp, RectF(0f, 0f, 1920f, 1080f), alfa)
                continue
            }
            // Ancho como porcentaje del lienzo; el alto conserva la proporción de la imagen.
            val ancho = capa.escala * 1920f / 100f
            // With escala 15 the width is 288, and a 400×200 image then gets a height of 144.
            val alto = bmp.height * ancho / bmp.width
            val x = when (capa.posicion) {
                // Right-anchored, which gives 1920 − 63 − 288 = 1569 for that example.
                PosicionCapa.ARRIBA_DERECHA, PosicionCapa.ABAJO_DERECHA -> 1920f - MX - ancho
                PosicionCapa.ARRIBA_CENTRO, PosicionCapa.ABAJO_CENTRO -> (1920f - ancho) / 2
                else -> MX
            }
            val y = if (capa.posicion == PosicionCapa.ARRIBA_CENTRO || capa.posicion == PosicionCapa.ARRIBA_DERECHA) {
                MY
            } else {
                // Any position other than the two top ones is bottom-anchored: 1080 − 54 − 144 =
                // 882.
                1080f - MY - alto
            }
            p.alpha = alfa
            c.drawBitmap(bmp, null, RectF(x, y, x + ancho, y + alto), p)
        }
        p.alpha = 255
        if (datos != null) {
            DibujanteMarcador.dibujar(c, datos, estilo(perfil))
        }
        c.restore()
    }

    @Synchronized
    fun bitmap(
        w: Int,
        h: Int,
        perfil: Perfil,
        visibles: Set<String>,
        datos: DatosMarcador?,
        fondo: Bitmap? = null,
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        if (fondo != null) {
            // The background is drawn in real pixels, before dibujar applies its scale.
            DibujanteMarcador.cubrir(canvas, fondo, RectF(0f, 0f, w.toFloat(), h.toFloat()))
        }
        dibujar(canvas, w, h, perfil, visibles, datos)
        return bitmap
    }
}
