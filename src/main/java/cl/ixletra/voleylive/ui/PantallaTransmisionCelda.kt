/*
 * Captures a RowScope, an EstadoPartido, an index, a time, text and an action; when invoked as a
 * composable lambda with a Composer and an Int, it forwards all of them to transmisionBotonFila.
 */
package cl.ixletra.voleylive.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import cl.ixletra.voleylive.voley.EstadoPartido

class PantallaTransmisionCelda(
    val ambito: RowScope,
    val estado: EstadoPartido,
    val indice: Int,
    val tiempo: Long,
    val texto: String,
    val accion: Function0<*>
) : Function2<Composer, Int, Unit> {
  public override fun invoke(p1: Composer, p2: Int): Unit = transmisionBotonFila(ambito, estado,
      indice, tiempo, texto, accion, p1, p2)
}
