/*
 * Builds a Bitmap whose width and height come from the given Calidad, passing the Perfil,
 * scoreboard data and visible-layer set to Lienzo.bitmap.
 */
package cl.ixletra.voleylive.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import cl.ixletra.voleylive.diseno.Lienzo
import cl.ixletra.voleylive.diseno.Perfil
import cl.ixletra.voleylive.marcador.DatosMarcador
import cl.ixletra.voleylive.stream.Calidad

internal fun bitmapTransmision(
  calidad: Calidad,
  perfil: Perfil,
  datos: DatosMarcador,
  visibles: MutableState<Set<String>>
): Bitmap {
  // capasVisibles receives the state holder itself, not a copied set.
  return Lienzo.bitmap(calidad.ancho, calidad.alto, perfil, capasVisibles(visibles), datos)
}
