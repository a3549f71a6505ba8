/*
 * Lists transmitters found on the network and offers a QR scan as another way to pair. One
 * BuscadorNsd runs for as long as this screen is composed. It adds each reported host and port as
 * a candidate with an empty code, and picking one hands it to alElegir. QR mode replaces the whole
 * screen with EscanerQr; a read passes the raw text to alEscanearLeido and returns to the list.
 */
package cl.ixletra.voleylive

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import cl.ixletra.voleylive.remoto.BuscadorNsd
import cl.ixletra.voleylive.remoto.DestinoQr
import cl.ixletra.voleylive.ui.BarraSuperior
import cl.ixletra.voleylive.ui.Boton
import cl.ixletra.voleylive.ui.C
import cl.ixletra.voleylive.ui.Tarjeta
import cl.ixletra.voleylive.ui.TipoBoton

@Composable
fun EmparejarLista(
    error: String?,
    conectando: Boolean,
    alElegir: (DestinoQr) -> Unit,
    alEscanearLeido: (String) -> Unit,
    alCancelar: () -> Unit,
) {
    val ctx = LocalContext.current
    var candidatos by remember { mutableStateOf(listOf<DestinoQr>()) }
    // Created once and kept by remember. Each reported service is appended with no check, so a
    // host reported twice shows twice.
    val buscador = remember { BuscadorNsd(ctx) { host, puerto -> candidatos = candidatos + DestinoQr(host, puerto, "") } }
    var modoQr by remember { mutableStateOf(false) }

    // Permiso de cámara y descubrimiento al entrar a Emparejar.
    var permisoCam by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val lanzador = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { permisoCam = it }
    // The permission request and the search start together on first composition; the search does
    // not wait for the permission answer.
    LaunchedEffect(Unit) {
        if (!permisoCam) lanzador.launch(Manifest.permission.CAMERA)
        buscador.buscar()
    }
    // Stops the search when the screen leaves. The search keeps running while QR mode is shown,
    // because that path returns after this effect is already in composition.
    DisposableEffect(Unit) { onDispose { buscador.detener() } }

    // modoQr is cleared after a read or a cancel, so the list comes back with the search still
    // running.
    if (modoQr) {
        EscanerQr(
            permisoCamara = permisoCam,
            alLeer = { alEscanearLeido(it); modoQr = false },
            alCancelar = { modoQr = false },
        )
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().background(C.fondo).padding(16.dp).systemBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BarraSuperior(titulo = "Emparejar con el transmisor")
        Spacer(Modifier.height(16.dp))

        Text("Transmisores cerca", color = C.texto)
        Spacer(Modifier.height(8.dp))
        if (candidatos.isEmpty()) {
            Tarjeta {
                Text("Buscando transmisores en la red Wi-Fi...", color = C.texto2)
            }
        } else {
            // Disabled while a connection is under way, so a second pick cannot start another
            // attempt.
            candidatos.forEach { c ->
                Boton(texto = "${c.ip}:${c.puerto}", modifier = Modifier.fillMaxWidth(),
                    habilitado = !conectando, onClick = { alElegir(c) })
                Spacer(Modifier.height(6.dp))
            }
        }

        Spacer(Modifier.height(16.dp))
        Boton(
            texto = "Escanear el QR del transmisor",
            modifier = Modifier.fillMaxWidth(),
            habilitado = !conectando,
            onClick = { modoQr = true },
        )
        Spacer(Modifier.height(8.dp))
        Boton(
            texto = "Cancelar",
            modifier = Modifier.fillMaxWidth(),
            tipo = TipoBoton.PELIGRO,
            onClick = alCancelar,
        )

        // The spinner and the error text appear below the buttons, and each depends on its own
        // argument.
        if (conectando) {
            Spacer(Modifier.height(12.dp))
            CircularProgressIndicator(color = C.acento)
        }
        if (error != null) {
            Spacer(Modifier.height(10.dp))
            Text(error, color = C.error, textAlign = TextAlign.Center)
        }
    }
}
