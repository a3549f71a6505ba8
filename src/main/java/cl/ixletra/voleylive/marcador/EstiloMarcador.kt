package cl.ixletra.voleylive.marcador

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Estilo gráfico del marcador.
 */
data class EstiloMarcador(
    val plantilla: Plantilla = Plantilla.CLASICO,
    /** Color de acento, ARGB. */
    val acento: Int = 0xFFFFC400.toInt(),
    /** Color del texto, ARGB. */
    val texto: Int = Color.WHITE,
    /** Imagen de fondo opcional; `null` = sin imagen. */
    val fondo: Bitmap? = null,
)
