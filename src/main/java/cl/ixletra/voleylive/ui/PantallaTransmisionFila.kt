/*
 * Captures a list, the Perfil, the Partido, a one-argument action, the Calidad, a MutableLongState
 * and seven state holders. When invoked as a RowScope content lambda, it forwards them to
 * transmisionFila.
 */
package cl.ixletra.voleylive.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cl.ixletra.voleylive.diseno.Perfil
import cl.ixletra.voleylive.stream.Calidad
import cl.ixletra.voleylive.voley.Partido

class PantallaTransmisionFila(
    val lista: List<*>,
    val perfil: Perfil,
    val partido: Partido,
    val accion: Function1<*, *>,
    val estadoA: MutableState<*>,
    val calidad: Calidad,
    val estadoB: MutableState<*>,
    val estadoC: MutableState<*>,
    val estadoD: MutableState<*>,
    val estadoE: MutableState<*>,
    val tiempo: MutableLongState,
    val estadoF: MutableState<*>,
    val estadoG: MutableState<*>
) : Function3<RowScope, Composer, Int, Unit> {
  /**
   * The fields go out in declaration order, then the scope, Composer and Int; the compiler sees
   * the seven MutableState<*> values as interchangeable, so only this order keeps each in its
   * slot.
   */
  public override fun invoke(
    p1: RowScope,
    p2: Composer,
    p3: Int,
  ): Unit = transmisionFila(lista,
      perfil,
      partido,
      accion,
      estadoA,
      calidad,
      estadoB,
      estadoC,
      estadoD,
      estadoE,
      tiempo,
      estadoF,
      estadoG, p1, p2, p3)
}
