/*
 * Has the shape of a BoxWithConstraints content lambda: it captures three lists, the live flag,
 * the Partido, the Calidad and Perfil, a Context, a nullable index, a finish callback and many
 * state holders. On each invocation it forwards them unchanged to transmisionCaja, followed by the
 * box scope, Composer and Int it receives. Because it holds the state objects and not their
 * values, transmisionCaja can read and write current values at each call.
 */
package cl.ixletra.voleylive.ui

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cl.ixletra.voleylive.diseno.Perfil
import cl.ixletra.voleylive.stream.Calidad
import cl.ixletra.voleylive.voley.Partido

class PantallaTransmisionContenido(
    val listaA: List<*>,
    val listaB: List<*>,
    val esVivo: Boolean,
    val partido: Partido,
    val listaC: List<*>,
    val calidad: Calidad,
    val estadoA: MutableState<*>,
    val estadoB: MutableState<*>,
    val estadoC: MutableState<*>,
    val tiempoA: MutableLongState,
    val estadoD: MutableState<*>,
    val tiempoB: MutableLongState,
    val estadoE: MutableState<*>,
    val estadoF: MutableState<*>,
    val alTerminar: Function0<*>,
    val estadoG: MutableState<*>,
    val estadoH: MutableState<*>,
    val estadoI: MutableState<*>,
    val indice: Int?,
    val estadoJ: MutableState<*>,
    val estadoK: MutableState<*>,
    val perfil: Perfil,
    val estadoL: MutableState<*>,
    val contexto: Context,
    val estadoM: State<*>,
    val estadoN: State<*>
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
  /**
   * The argument order must match transmisionCaja's parameter list; many neighbours are
   * MutableState<*>, so swapping two would still compile but pass the wrong state.
   */
  public override fun invoke(
    p1: BoxWithConstraintsScope,
    p2: Composer,
    p3: Int,
  ): Unit = transmisionCaja(listaA,
      listaB,
      esVivo,
      partido,
      listaC,
      calidad,
      estadoA,
      estadoB,
      estadoC,
      tiempoA,
      estadoD,
      tiempoB,
      estadoE,
      estadoF,
      alTerminar,
      estadoG,
      estadoH,
      estadoI,
      indice,
      estadoJ,
      estadoK,
      perfil,
      estadoL,
      contexto,
      estadoM,
      estadoN,
      p1,
      p2, p3)
}
