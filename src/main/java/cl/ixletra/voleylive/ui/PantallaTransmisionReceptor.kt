package cl.ixletra.voleylive.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

class PantallaTransmisionReceptor internal constructor(
    private val avisoBateria: MutableState<Int?>
) : BroadcastReceiver() {
  /** Whether the low-battery warning was already shown since it was last re-armed. */
  private var avisado = false

  public override fun onReceive(contexto: Context, intent: Intent) {
    // Integer percent. scale is clamped to at least 1, so a zero scale cannot divide by zero.
    // Example: level 30 with scale 200 gives 15.
    val nivel: Int = intent.getIntExtra("level", -1) * 100 /
        intent.getIntExtra("scale", 100).coerceAtLeast(1)
    val enchufado: Boolean = intent.getIntExtra("plugged", 0) != 0
    // Warn once when the battery drops to 15% or less while unplugged
    if (nivel >= 0 && nivel < 16 && !enchufado && !avisado) {
      // Set first, so later broadcasts stay quiet until the flag is re-armed.
      avisado = true
      setEntero(avisoBateria, nivel)
    }
    // Re-arm the warning once charging or above the threshold
    if (enchufado || nivel > 15) {
      avisado = false
    }
  }
}
