package cl.ixletra.voleylive.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cl.ixletra.voleylive.remoto.ServidorRemoto

class PantallaTransmisionDisposeServidor(
    private val servidorState: MutableState<ServidorRemoto?>
) : DisposableEffectResult {
  /**
   * Runs when the effect leaves composition. If leerServidor returns null, nothing is stopped.
   */
  public override fun dispose() {
    leerServidor(servidorState)?.detener()
  }
}
