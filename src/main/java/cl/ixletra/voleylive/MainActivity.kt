package cl.ixletra.voleylive

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cl.ixletra.voleylive.ui.TemaVoley
import cl.ixletra.voleylive.util.Actualizacion
import cl.ixletra.voleylive.util.InfoVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TemaVoley {
                var update by remember { mutableStateOf<InfoVersion?>(null) }
                // Runs once when this composition starts; the query runs on the IO dispatcher so
                // the main thread isn't blocked while it waits.
                LaunchedEffect(Unit) {
                    val v = withContext(Dispatchers.IO) { Actualizacion.consultar() }
                    // The notice state is set only when hayNueva accepts the result.
                    if (Actualizacion.hayNueva(v, 1)) update = v
                }

                Inicio(
                    onTransmisor = { startActivity(Intent(this, TransmisorActivity::class.java)) },
                    onControl = { startActivity(Intent(this, ControlActivity::class.java)) },
                )
                // Drawn after Inicio so the notice sits on top; closing clears the state, and the
                // check runs again only if the activity is recreated.
                update?.let { v ->
                    AvisoVersion(
                        info = v,
                        onActualizar = { abrir(v.url) },
                        onCerrar = { update = null },
                    )
                }
            }
        }
    }

    /** Abre la descarga; si no hay navegador, se queda la ventana (no se cae). */
    private fun abrir(url: String): Any =
        try {
            // Throws ActivityNotFoundException when no app handles the link; the catch logs it and
            // the notice stays open.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Log.w("Inicio", "No hay navegador para abrir la descarga")
        }
}
