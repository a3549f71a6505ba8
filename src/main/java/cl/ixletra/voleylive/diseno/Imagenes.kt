package cl.ixletra.voleylive.diseno

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Cache de bitmaps decodificados desde archivo, por ruta: cada imagen se decodifica una sola vez
 * y se reutiliza en cada cuadro.
 */
object Imagenes {
    private val cache = HashMap<String, Bitmap>()

    @Synchronized
    fun cargar(ruta: String?): Bitmap? {
        if (ruta == null) return null
        // A failed decode gives null, so the same path is decoded again on the next call.
        return cache[ruta] ?: BitmapFactory.decodeFile(ruta).also { cache[ruta] = it }
    }
}
