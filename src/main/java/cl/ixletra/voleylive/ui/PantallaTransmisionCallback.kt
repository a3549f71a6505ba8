/*
 * Ties a SurfaceHolder's lifecycle to a Transmisor: surfaceChanged calls iniciarVista,
 * surfaceDestroyed calls detenerVista, and surfaceCreated does nothing.
 */
package cl.ixletra.voleylive.ui

import android.view.SurfaceHolder
import cl.ixletra.voleylive.stream.Transmisor

class PantallaTransmisionCallback internal constructor(
    private val transmisor: Transmisor
) : SurfaceHolder.Callback {
  public override fun surfaceCreated(holder: SurfaceHolder) {
  }

  public override fun surfaceChanged(
    holder: SurfaceHolder,
    format: Int,
    width: Int,
    height: Int,
  ) {
    // Android always calls surfaceChanged at least once after creation, so this also runs for the
    // first display.
    transmisor.iniciarVista()
  }

  public override fun surfaceDestroyed(holder: SurfaceHolder) {
    transmisor.detenerVista()
  }
}
