/*
 * Runs the broadcaster's Compose UI as a single-screen switch. One observable screen value decides
 * which composable is shown, and every screen gets callbacks that just assign a new value, which
 * triggers recomposition. From configuration the user either goes to profiles and then the editor
 * of one profile, or to transmission. Transmission ends back in configuration or in a summary
 * screen. The editor and summary states carry their own data, a profile or a summary, into their
 * composables.
 */
package cl.ixletra.voleylive

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cl.ixletra.voleylive.ui.PantallaConfiguracion
import cl.ixletra.voleylive.ui.PantallaEditor
import cl.ixletra.voleylive.ui.PantallaPerfiles
import cl.ixletra.voleylive.ui.PantallaResumen
import cl.ixletra.voleylive.ui.PantallaTransmision
import cl.ixletra.voleylive.ui.TemaVoley

class TransmisorActivity : ComponentActivity() {

    /**
     * Held in a Compose state field rather than in the saved bundle, so a recreated activity
     * starts again at configuration.
     */
    private var pantalla by mutableStateOf<Pantalla>(Pantalla.Configuracion)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TemaVoley {
                // Bound to a local so the Editor and Fin branches are smart-cast and can read
                // their data, since the delegated property itself cannot be smart-cast.
                when (val p = pantalla) {
                    Pantalla.Configuracion -> PantallaConfiguracion(
                        alSalir = { finish() },
                        alDisenar = { pantalla = Pantalla.Perfiles },
                        alTransmitir = { pantalla = Pantalla.Transmision },
                    )
                    Pantalla.Perfiles -> {
                        // Desde la lista de perfiles, atrás vuelve a la configuración en vez de
                        // cerrar la app, igual que el botón "Volver".
                        BackHandler { pantalla = Pantalla.Configuracion }
                        PantallaPerfiles(
                            alVolver = { pantalla = Pantalla.Configuracion },
                            alEditar = { pantalla = Pantalla.Editor(it) },
                        )
                    }
                    is Pantalla.Editor -> {
                        // Y desde el editor, atrás te devuelve a la lista de perfiles.
                        BackHandler { pantalla = Pantalla.Perfiles }
                        PantallaEditor(perfil = p.perfil, alVolver = { pantalla = Pantalla.Perfiles })
                    }
                    Pantalla.Transmision -> PantallaTransmision(
                        alTerminar = { pantalla = Pantalla.Configuracion },
                        alFinalizar = { pantalla = Pantalla.Fin(it) },
                    )
                    is Pantalla.Fin -> {
                        BackHandler { pantalla = Pantalla.Configuracion }
                        PantallaResumen(r = p.resumen, alNueva = { pantalla = Pantalla.Configuracion })
                    }
                }
            }
        }
    }
}
