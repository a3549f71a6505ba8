package cl.ixletra.voleylive

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cl.ixletra.voleylive.remoto.ClienteRemoto
import cl.ixletra.voleylive.remoto.DestinoQr
import cl.ixletra.voleylive.remoto.EstadoRemoto
import cl.ixletra.voleylive.remoto.Protocolo
import cl.ixletra.voleylive.remoto.ResultadoHola
import cl.ixletra.voleylive.ui.TemaVoley
import cl.ixletra.voleylive.util.Imagen

/**
 * Control remoto fuera de la cancha. Flujo:
 *
 *  1. **Emparejar** — descubre transmisores en la LAN (NSD, [Emparejar]) o permite escanear el QR
 *     del transmisor (CameraX + ML Kit, [EscanerQr]).
 *  2. Conecta al transmisor y **autentica** con el código; al recibir los logos queda conectado.
 *  3. **Control** (`PantallaControl`) — marcador, todas las acciones, ± muestra.
 */
class ControlActivity : ComponentActivity() {

    /**
     * Kept outside the composition so onDestroy can close it; each call to conectar replaces it.
     */
    private var cliente: ClienteRemoto? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TemaVoley {
                var conectado by remember { mutableStateOf(false) }
                var estado by remember { mutableStateOf<EstadoRemoto?>(null) }
                var recibidoMs by remember { mutableLongStateOf(0L) }
                var logos by remember { mutableStateOf(listOf<Bitmap?>(null, null)) }
                var perdida by remember { mutableStateOf(false) }
                var error by remember { mutableStateOf<String?>(null) }
                var conectando by remember { mutableStateOf(false) }

                fun conectar(qr: DestinoQr) {
                    // Closes the previous client first so only one connection is live at a time.
                    // The old error is cleared so a stale message is not shown during the retry.
                    cliente?.cerrar()
                    conectando = true
                    error = null
                    val nuevo = ClienteRemoto(
                        destino = qr,
                        alLogos = { l ->
                            logos = l.map { b64 -> Imagen.desdeBase64(b64) }
                            conectado = true
                            perdida = false
                            conectando = false
                        },
                        alEstado = { linea ->
                            try {
                                // A line that fails to parse is logged and dropped, leaving the
                                // last valid estado on screen. recibidoMs only advances after a
                                // successful parse.
                                estado = Protocolo.leerEstado(linea)
                                recibidoMs = System.currentTimeMillis()
                            } catch (e: Exception) {
                                Log.w("Control", "Estado inválido", e)
                            }
                        },
                        alPerderse = { perdida = true },
                        alFallar = { motivo ->
                            conectando = false
                            if (conectado) {
                                // Once logos have arrived, a failure is shown as a lost connection
                                // on the control screen. Before that, the reason is mapped to a
                                // message on Emparejar.
                                perdida = true
                            } else {
                                error = when (motivo) {
                                    ResultadoHola.CODIGO_INCORRECTO ->
                                        "Código incorrecto. Revisa el código en la hoja Remoto del transmisor."
                                    ResultadoHola.OCUPADO ->
                                        "El transmisor ya tiene un control conectado."
                                    else ->
                                        "No encontramos ese transmisor. Revisa el código y que ambos estén en la misma red Wi-Fi."
                                }
                            }
                        },
                    )
                    nuevo.iniciar()
                    cliente = nuevo
                }

                // The control screen needs both the logos (conectado) and at least one parsed
                // state. Until the first state arrives, Emparejar stays visible.
                if (!conectado || estado == null) {
                    Emparejar(
                        error = error,
                        conectando = conectando,
                        alElegir = ::conectar,
                        alEscanearLeido = {
                            error = it
                            conectando = false
                        },
                        alCancelar = { finish() },
                    )
                } else {
                    // estado is a delegated local and cannot be smart-cast, so `!!` relies on the
                    // check above.
                    PantallaControl(
                        estado = estado!!,
                        recibidoMs = recibidoMs,
                        logos = logos,
                        perdida = perdida,
                        alComando = { c -> cliente?.enviar(Protocolo.comando(c)) },
                        alCerrar = { finish() },
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        // Closes the connection before the activity is torn down.
        cliente?.cerrar()
        super.onDestroy()
    }
}
