package cl.ixletra.voleylive.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cl.ixletra.voleylive.remoto.EstadoTransmision
import cl.ixletra.voleylive.stream.Calidad
import cl.ixletra.voleylive.stream.Transmisor

/**
 * Called with a Context. It passes the captured quality, states and time plus that context to
 * vistaTransmision and returns whatever that gives back.
 */
class PantallaTransmisionVista(
    val calidad: Calidad,
    val estadoA: MutableState<EstadoTransmision>,
    val estadoB: MutableState<Long?>,
    val estadoC: MutableState<Boolean>,
    val tiempo: MutableLongState,
    val estadoD: MutableState<Transmisor?>
) : Function1<Context, Any?> {
  public override fun invoke(p1: Context): Any? = vistaTransmision(calidad, estadoA, estadoB,
      estadoC, tiempo, estadoD, p1)
}
