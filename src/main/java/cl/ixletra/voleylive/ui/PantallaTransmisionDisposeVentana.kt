/*
 * When the effect leaves composition, it unregisters the receiver from the activity and clears
 * FLAG_KEEP_SCREEN_ON from the window.
 */
package cl.ixletra.voleylive.ui

import android.app.Activity
import android.content.Context
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class PantallaTransmisionDisposeVentana(
    private val contexto: Context,
    private val receptor: PantallaTransmisionReceptor,
    private val ventana: Window
) : DisposableEffectResult {
  /**
   * contexto must be an Activity, or the cast throws.
   */
  public override fun dispose() {
    (contexto as Activity).unregisterReceiver(receptor)
    ventana.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }
}
