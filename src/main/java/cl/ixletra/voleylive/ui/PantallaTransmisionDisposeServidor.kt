package cl.ixletra.voleylive.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class PantallaTransmisionDisposeServidor(
    private val servidorState: MutableState<*>
) : DisposableEffectResult {
  /**
   * Runs when the effect leaves composition. If servidorRemoto returns null, nothing is stopped.
   */
  public override fun dispose() {
    servidorRemoto(servidorState)?.detener()
  }
}
