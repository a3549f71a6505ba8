package cl.ixletra.voleylive.marcador

import android.graphics.Bitmap

/**
 * Datos de un equipo para dibujar el marcador: abreviatura, iniciales, color y logo opcional.
 */
data class EquipoMarcador(
  val abrev: String,
  val iniciales: String,
  val color: Int,
  val logo: Bitmap?,
)
