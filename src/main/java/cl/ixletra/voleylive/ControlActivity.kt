/*
 * Runs the remote-control phone: an activity holds one ClienteRemoto and switches between a
 * pairing screen and a control screen, based on Compose state that the client's callbacks update.
 * Emparejar gets a destination from a scanned QR, a typed IP or an NSD lookup that starts with the
 * six-digit code, and hands it to conectar, which closes any previous client and starts a new one.
 * Once the client has delivered logos and a state line has parsed, PantallaControl draws the score
 * from that state and turns taps into Comando values sent back through the same client. A lost
 * link or a stopped broadcast dims the controls instead of leaving the screen.
 */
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
import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import cl.ixletra.voleylive.marcador.EquipoMarcador
import cl.ixletra.voleylive.remoto.BuscadorNsd
import cl.ixletra.voleylive.remoto.Comando
import cl.ixletra.voleylive.remoto.EstadoTransmision
import cl.ixletra.voleylive.ui.C
import cl.ixletra.voleylive.ui.BarraSuperior
import cl.ixletra.voleylive.ui.Boton
import cl.ixletra.voleylive.ui.BotonIcono
import cl.ixletra.voleylive.ui.BotonMas
import cl.ixletra.voleylive.ui.Ayuda
import cl.ixletra.voleylive.ui.CampoTexto
import cl.ixletra.voleylive.ui.Dialogo
import cl.ixletra.voleylive.ui.FilaCapa
import cl.ixletra.voleylive.ui.Interruptor
import cl.ixletra.voleylive.ui.LogoEquipo
import cl.ixletra.voleylive.ui.Pelota
import cl.ixletra.voleylive.ui.Pips
import cl.ixletra.voleylive.ui.Punto
import cl.ixletra.voleylive.ui.TipoBoton
import cl.ixletra.voleylive.ui.atenuado
import cl.ixletra.voleylive.ui.condensada
import cl.ixletra.voleylive.ui.reloj
import cl.ixletra.voleylive.voley.Accion
import cl.ixletra.voleylive.voley.ReglasVoley
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import kotlinx.coroutines.delay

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
     * The one client this activity talks through. Each conectar call replaces it and onDestroy
     * closes it. It lives on the activity rather than in Compose state, so onDestroy can reach it.
     */
    private var cliente: ClienteRemoto? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TemaVoley {
                // State written by the client callbacks and read to pick the screen. It is kept
                // with remember, not saved, so a recreated activity starts again from pairing.
                var conectado by remember { mutableStateOf(false) }
                var estado by remember { mutableStateOf<EstadoRemoto?>(null) }
                // Wall-clock time of the last state line that parsed; PantallaControl counts the
                // live clock forward from it.
                var recibidoMs by remember { mutableLongStateOf(0L) }
                // Starts as two nulls so indexes 0 and 1 exist before any logo arrives; getOrNull
                // in PantallaControl also copes with a shorter list.
                var logos by remember { mutableStateOf(listOf<Bitmap?>(null, null)) }
                // Set by alPerder, or by a refusal after the link was up. It is cleared only when
                // a handshake succeeds, so it stays set across a new conectar call until that call
                // connects.
                var perdida by remember { mutableStateOf(false) }
                var error by remember { mutableStateOf<String?>(null) }
                var conectando by remember { mutableStateOf(false) }

                fun conectar(qr: DestinoQr) {
                    // Closes the previous client first so only one connection is live at a time.
                    // The old error is cleared so a stale message is not shown during the retry, and
                    // the old client's link no longer counts, so a refusal is shown on Emparejar.
                    cliente?.cerrar()
                    conectando = true
                    error = null
                    conectado = false
                    // The callbacks close over the state vars above, so they update the UI
                    // directly. alConectar decodes each base64 logo with Imagen.desdeBase64,
                    // keeping the list order, which PantallaControl matches to team indexes.
                    val nuevo = ClienteRemoto(
                        destino = qr,
                        alConectar = { l ->
                            logos = l.map { b64 -> Imagen.desdeBase64(b64) }
                            conectado = true
                            perdida = false
                            conectando = false
                        },
                        alEstado = { linea ->
                            try {
                                // recibidoMs is stamped only after a successful parse, so the
                                // clock always counts from the newest good state.
                                estado = Protocolo.leerEstado(linea)
                                recibidoMs = System.currentTimeMillis()
                            } catch (e: Exception) {
                                // A malformed line is logged and dropped; the previous estado and
                                // its timestamp stay on screen.
                                Log.w("Control", "Estado inválido", e)
                            }
                        },
                        alPerder = { perdida = true },
                        alRechazo = { motivo ->
                            conectando = false
                            if (conectado) {
                                // A refusal after the link was up counts as a lost link, so the
                                // control screen stays up and dims instead of falling back to
                                // pairing.
                                perdida = true
                            } else {
                                // Before the link is up the refusal becomes the pairing error. Any
                                // reason other than the two named ones gets the not-found text,
                                // the same text the NSD timeout shows.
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
                    // The new client is stored only after iniciar, so during that call cliente
                    // still points to the old, closed client; none of the callbacks read cliente.
                    nuevo.iniciar()
                    cliente = nuevo
                }

                // Pairing stays on screen until both a handshake and a first parsed state have
                // arrived. A connected client with no state yet still shows Emparejar, with
                // conectando already false.
                if (!conectado || estado == null) {
                    // onError is used by the NSD timeout; it also clears conectando so the
                    // Conectar button comes back.
                    Emparejar(
                        error = error,
                        conectando = conectando,
                        onDestino = ::conectar,
                        onError = {
                            error = it
                            conectando = false
                        },
                        onSalir = { finish() },
                    )
                } else {
                    // estado!! holds because this branch runs only when estado is non-null; the
                    // delegated var cannot be smart-cast. Taps go through the current client, and
                    // with no client they are dropped.
                    PantallaControl(
                        remoto = estado!!,
                        inicio = recibidoMs,
                        logos = logos,
                        perdida = perdida,
                        onComando = { c -> cliente?.enviar(Protocolo.comando(c)) },
                        onSalir = { finish() },
                    )
                }
            }
        }
    }

    /**
     * Closes the client before the activity is torn down, so the connection is not left open after
     * the screen is gone.
     */
    override fun onDestroy() {
        cliente?.cerrar()
        super.onDestroy()
    }
}

/**
 * Control remoto: conexión por QR (cámara con ML Kit) o ingreso manual del código, y los
 * toques de marcador que se envían al teléfono que transmite. Al perder la conexión la
 * maqueta de la pista se atenúa pero se conservan los botones de conexión; las capas se
 * abren a demanda (solo con enlace) y se avisa cuando el transmisor detiene la transmisión.
 */
@Composable
fun Emparejar(
    error: String?, conectando: Boolean, onDestino: (DestinoQr) -> Unit,
    onError: (String) -> Unit, onSalir: () -> Unit,
) {
    val contexto = LocalContext.current
    // Digits only, cut to six characters; both the Conectar button and the NSD lookup need all
    // six.
    var codigo by remember { mutableStateOf("") }
    // Optional manual address. When it is not blank it skips NSD and connects straight to
    // Protocolo.PUERTO.
    var ip by remember { mutableStateOf("") }
    var buscando by remember { mutableStateOf(false) }
    // Raw text of the last QR accepted. The analyzer can report the same code on many frames, and
    // this stops each of those frames from starting another connection.
    var ultimoQr by remember { mutableStateOf<String?>(null) }
    // Read once at first composition; after that only the permission launcher result changes it.
    var permisoCamara by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(contexto, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val pedirPermiso = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { permisoCamara = it }
    // Asks once on entry if the camera is not yet granted; a denial leaves the text prompt inside
    // the viewfinder.
    LaunchedEffect(Unit) { if (!permisoCamara) pedirPermiso.launch(Manifest.permission.CAMERA) }
    // Back leaves the activity from pairing instead of using the default back behavior.
    BackHandler(true, onSalir)

    // Búsqueda por NSD con un código de 6 dígitos (8 s).
    if (buscando) {
        // This effect exists only while buscando is true. When it turns false the block leaves
        // composition and onDispose stops the lookup, whether it ended with a result, the timeout
        // or the screen closing.
        DisposableEffect(Unit) {
            // The found host and port are paired with the typed code. buscando is cleared before
            // onDestino, which also disposes this effect and stops the lookup.
            val buscador = BuscadorNsd(contexto) { host, puerto ->
                buscando = false; onDestino(DestinoQr(host, puerto, codigo))
            }.also { it.buscar() }
            onDispose { buscador.detener() }
        }
    }
    // Timeout for the lookup. It restarts each time buscando changes, so a new search gets a fresh
    // 8000 ms. If a result clears buscando first, the coroutine is cancelled, and the second check
    // guards the gap as well.
    LaunchedEffect(buscando) {
        if (buscando) {
            delay(8000)
            if (buscando) { buscando = false; onError("No encontramos ese transmisor. Revisa el código y que ambos estén en la misma red Wi-Fi.") }
        }
    }

    Column(Modifier.fillMaxSize()) {
        BarraSuperior("Conectar al transmisor", onSalir)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Visor de cámara con apuntador cuadrado.
            Box(
                Modifier.align(Alignment.CenterHorizontally).size(300.dp).clip(RoundedCornerShape(20.dp))
                    .background(C.sup2),
                contentAlignment = Alignment.Center,
            ) {
                if (permisoCamara) {
                    // Takes a scan only when it differs from the last accepted text and no
                    // connection attempt is running.
                    EscanerQr(onCodigo = { texto ->
                        if (texto != ultimoQr && !conectando) {
                            // Text that leerQr cannot parse returns null and is not remembered, so
                            // the same code is checked again on later frames.
                            Protocolo.leerQr(texto)?.let { ultimoQr = texto; onDestino(it) }
                        }
                    })
                } else {
                    Text("Permite la cámara para escanear el código QR", color = C.texto2,
                        textAlign = TextAlign.Center, modifier = Modifier.padding(24.dp))
                }
                // A fixed 220 dp frame drawn over the preview as an aiming guide; the analyzer
                // still reads the whole camera image.
                Box(Modifier.size(220.dp).border(4.dp, C.acento, RoundedCornerShape(14.dp)))
            }
            Text(
                "Apunta al código QR que aparece en el teléfono que transmite (botón Remoto).",
                color = C.texto2, fontSize = 15.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(Modifier.weight(1f).height(1.dp).background(C.borde))
                Text("o ingresa el código", color = C.texto3, fontSize = 13.sp)
                Box(Modifier.weight(1f).height(1.dp).background(C.borde))
            }
            // Código en cajas, siempre de 6: la caja activa lleva el acento y, con error,
            // todas pasan a vivo.
            BasicTextField(
                value = codigo, onValueChange = { codigo = it.filter(Char::isDigit).take(6) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                decorationBox = {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
                        // Always six boxes, however many digits are typed; getOrNull leaves the
                        // positions not yet typed blank.
                        for (i in 0 until 6) {
                            // The active box is the next empty slot. With 3 digits typed, box
                            // index 3 gets the accent; with all 6 typed no box is active, because
                            // i never reaches 6.
                            val activa = error == null && i == codigo.length
                            Box(
                                Modifier.size(48.dp, 60.dp).clip(RoundedCornerShape(10.dp)).background(C.sup2)
                                    .border(2.dp, if (error != null) C.vivo else if (activa) C.acento else C.borde,
                                        RoundedCornerShape(10.dp)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(codigo.getOrNull(i)?.toString().orEmpty(), color = C.texto,
                                    fontSize = 32.sp, fontFamily = condensada)
                            }
                        }
                    }
                },
            )
            if (error != null) {
                Ayuda(error, error = true, modifier = Modifier.fillMaxWidth())
            } else {
                Ayuda("Ambos teléfonos en la misma red Wi-Fi o en el hotspot del que transmite.", modifier = Modifier.fillMaxWidth())
            }
            CampoTexto(
                valor = ip, alCambiar = { ip = it.filter { c -> c.isDigit() || c == '.' }.take(15) },
                etiqueta = "IP del transmisor (opcional)", teclado = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            // Enabled only with a full six-digit code and no search or attempt under way. A typed
            // IP connects directly; otherwise the tap starts the NSD lookup and its timeout above.
            Boton(if (buscando || conectando) "Conectando…" else "Conectar", Modifier.fillMaxWidth(), tipo = TipoBoton.PRIMARIO,
                habilitado = codigo.length == 6 && !buscando && !conectando, alto = 60.dp) {
                if (ip.isNotBlank()) onDestino(DestinoQr(ip.trim(), Protocolo.PUERTO, codigo)) else buscando = true
            }
        }
    }
}

/**
 * Camera preview with QR decoding for the pairing viewfinder. CameraX sends frames to one
 * background thread and ML Kit decodes them. The first barcode's raw text goes to onCodigo on each
 * frame that decodes, with no de-duplication here, so the caller filters repeats.
 */
@Composable
private fun EscanerQr(onCodigo: (String) -> Unit) {
    val contexto = LocalContext.current
    val duenio = LocalLifecycleOwner.current
    // One thread for analysis, so frames are handled in order. The thread and the scanner are both
    // kept with remember so they survive recomposition.
    val ejecutor = remember { Executors.newSingleThreadExecutor() }
    val escaneador = remember {
        BarcodeScanning.getClient(BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build())
    }
    DisposableEffect(Unit) { onDispose { escaneador.close(); ejecutor.shutdown(); ProcessCameraProvider.getInstance(contexto) } }
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            val vista = PreviewView(ctx)
            val proveedorFuturo = ProcessCameraProvider.getInstance(ctx)
            proveedorFuturo.addListener({
                // get() does not block here: the listener runs on the main executor after the
                // future has finished.
                val proveedor = proveedorFuturo.get()
                val vistaPrevia = Preview.Builder().build().also { it.surfaceProvider = vista.surfaceProvider }
                // Keep-only-latest drops frames that arrive while one is being analyzed, so slow
                // decoding never builds up a queue.
                val analisis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                analisis.setAnalyzer(ejecutor) { imageProxy ->
                    val medio = imageProxy.image ?: run { imageProxy.close(); return@setAnalyzer }
                    escaneador.process(InputImage.fromMediaImage(medio, imageProxy.imageInfo.rotationDegrees))
                        .addOnSuccessListener { codigos -> codigos.firstOrNull()?.rawValue?.let(onCodigo) }
                        .addOnCompleteListener { imageProxy.close() }
                }
                try {
                    // Everything is unbound first so a recreated view does not bind the same use
                    // cases twice. A binding failure is only logged.
                    proveedor.unbindAll()
                    proveedor.bindToLifecycle(duenio, CameraSelector.DEFAULT_BACK_CAMERA, vistaPrevia, analisis)
                } catch (error: Exception) { Log.e("Control", "No se pudo abrir la cámara", error) }
            }, ContextCompat.getMainExecutor(ctx))
            vista
        },
    )
}

/**
 * Scoreboard and command pad drawn only from the last EstadoRemoto. Nothing changes the score
 * locally: each tap is sent as a Comando, and the screen changes only when the transmitter's next
 * state arrives.
 */
@Composable
fun PantallaControl(
    remoto: EstadoRemoto, inicio: Long, logos: List<Bitmap?>, perdida: Boolean,
    onComando: (Comando) -> Unit, onSalir: () -> Unit,
) {
    val partido = remoto.partido
    val detenida = remoto.transmision == EstadoTransmision.DETENIDA
    val enLinea = !perdida && !detenida          // alcanzable y con enlace con quien transmite
    // puedeActuar adds the match rules: no scoring while a set waits to start or after the match
    // has ended. Undo and start-set check only enLinea.
    val puedeActuar = enLinea && !partido.esperandoSet && !ReglasVoley.terminado(partido)
    // Index of the team that has won the current set, or null. It drives the Cerrar set button and
    // the confirmation dialog.
    val ganador = ReglasVoley.ganadorSet(partido)
    // Los marcadores reflejan el color y los iniciales que el teléfono tiene (viajan en el estado).
    val marcadores = remoto.equipos.mapIndexed { i, e ->
        EquipoMarcador(e.abrev, e.abrev.take(2), e.color, logos.getOrNull(i))
    }
    // Opens the close-set confirmation. The dialog also needs ganador and enLinea, so it hides
    // while either is missing, but the flag stays set and the dialog comes back when both hold
    // again.
    var dialogoSet by remember { mutableStateOf(false) }
    var panelCapas by remember { mutableStateOf(false) }
    // El cronómetro avanza solo: entre actualizaciones se extrapola desde el inicio de
    // esta visualización (cuando la transmisión está en vivo).
    var ahora by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks once a second to move the clock; the loop is cancelled when the screen leaves
    // composition.
    LaunchedEffect(Unit) { while (true) { delay(1000); ahora = System.currentTimeMillis() } }
    // Back exits the activity from the control screen too.
    BackHandler(true, onSalir)

    Column(Modifier.fillMaxSize().padding(start = 12.dp, end = 12.dp, bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Barra de estado: verde conectado · rojo conexión perdida · neutro detenido.
        Row(
            Modifier.fillMaxWidth().height(56.dp)
                .background(if (perdida && !detenida) Color(0xFF4A1012) else C.sup1)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The color order follows the text below: stopped first, so a link that closes after the
            // final state keeps showing it, then lost connection, then connected.
            Punto(if (detenida) C.texto3 else if (perdida) C.error else C.ok)
            Column(Modifier.weight(1f)) {
                when {
                    detenida -> {
                        Text("El transmisor detuvo la transmisión", color = C.texto, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text("Marcador final recibido", color = C.texto2, fontSize = 12.sp)
                    }
                    perdida -> {
                        Text("Conexión perdida con el transmisor", color = Color(0xFFFFB4B5), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text("Reintentando… los toques no se envían", color = C.texto2, fontSize = 12.sp)
                    }
                    else -> {
                        // Whole seconds since the last state are added only while live. For
                        // example, with remoto.segundos 120 and the state received 7.5 s ago, 7500
                        // / 1000 adds 7 and the clock shows 127 s. In any other state the sent
                        // value is shown as it is.
                        val segundos = remoto.segundos + if (remoto.transmision == EstadoTransmision.VIVO) (ahora - inicio) / 1000 else 0L
                        // Any state not named here reads as no connection; DETENIDA never reaches
                        // this branch, because the detenida case comes first.
                        val estado = when (remoto.transmision) {
                            EstadoTransmision.VIVO -> " · ● EN VIVO ${reloj(segundos)}"
                            EstadoTransmision.RECONECTANDO -> " · reconectando"
                            EstadoTransmision.LISTO -> " · sin transmitir"
                            else -> " · sin conexión"
                        }
                        Text("Conectado$estado", color = C.texto, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                            maxLines = 1)
                        Text("Perfil: ${remoto.perfil}", color = C.texto2, fontSize = 12.sp,
                            maxLines = 1)
                    }
                }
            }
            // Layers open only with a live link; Salir stays available in every state.
            if (enLinea) Boton("Capas", alto = 40.dp, tamanoTexto = 14.sp) { panelCapas = true }
            Boton("Salir", alto = 40.dp, tamanoTexto = 14.sp, onClick = onSalir)
        }

        // Maqueta de la pista en vivo — se atenúa al perder el enlace.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(C.sup1)
                .atenuado(perdida && !detenida),
        ) {
            // FINAL once the match is over, otherwise the set number with a tie-break mark, then
            // the best-of; for example "SET 3 · MEJOR DE 5". This card is dimmed only for a lost
            // link, so a stopped broadcast keeps the final score at full strength.
            val titulo = (if (ReglasVoley.terminado(partido)) "FINAL"
                else "SET ${ReglasVoley.numeroSet(partido)}${if (ReglasVoley.esTieBreak(partido)) " · TIE-BREAK" else ""}") +
                " · MEJOR DE ${partido.mejorDe}"
            Box(Modifier.fillMaxWidth().height(30.dp).background(C.acento), contentAlignment = Alignment.Center) {
                Text(titulo, color = C.acentoTxt, fontSize = 16.sp, fontFamily = condensada, letterSpacing = 1.sp)
            }
            Row {
                // Two team columns that index marcadores directly, so the state needs to carry at
                // least two teams.
                repeat(2) { i ->
                    val m = marcadores[i]
                    Column(Modifier.weight(1f)) {
                        Box(Modifier.fillMaxWidth().height(6.dp).background(Color(m.color)))
                        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                LogoEquipo(m.iniciales, m.color, m.logo, tamano = 32.dp)
                                Text(m.abrev, color = C.texto, fontSize = 24.sp, fontFamily = condensada,
                                    modifier = Modifier.weight(1f))
                                // Pelota junto al abreviado del que saca, alineada a la derecha.
                                if (partido.saque == i && !partido.esperandoSet) Pelota(24.dp) else Box(Modifier.size(24.dp))
                            }
                            Text("${partido.puntos[i]}", color = C.texto, fontSize = 64.sp, fontFamily = condensada)
                            Text("Sets ${partido.sets[i]}", color = C.texto2, fontSize = 13.sp)
                        }
                    }
                }
            }
        }

        // Arriba: cambio de saque (con hint de a quién pasa) y deshacer.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.atenuado(!enLinea)) {
            // The hint names the team that would take the serve: serve 0 names team 1, and any
            // other value names team 0.
            val saque = partido.saque
            Boton(
                texto = "⇄ Cambiar saque", detalle = "pasa a ${remoto.equipos[if (saque == 0) 1 else 0].abrev}",
                alto = 64.dp, tamanoTexto = 16.sp, habilitado = puedeActuar, modifier = Modifier.weight(1f),
            ) { onComando(Comando.Partido(Accion.CambiarSaque)) }
            // The detail shows the last action only when undo is possible; otherwise it shows
            // fixed text.
            Boton(
                texto = "↶ Deshacer", detalle = partido.ultima?.takeIf { remoto.puedeDeshacer } ?: "nada que deshacer",
                alto = 64.dp, tamanoTexto = 16.sp, habilitado = enLinea && remoto.puedeDeshacer, modifier = Modifier.weight(1f),
            ) { onComando(Comando.Deshacer) }
        }

        // Medio: cerrar o empezar set, más un tiempo muerto por equipo.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.atenuado(!enLinea)) {
            // Two passes share one row. The second pass puts the set button before team 1's
            // timeout, giving the order: timeout team 0, set button, timeout team 1.
            repeat(2) { i ->
                if (i == 1) when {
                    // Priority: a finished match, then a set waiting to start, then a set with a
                    // winner, else a disabled placeholder.
                    ReglasVoley.terminado(partido) -> Boton("Terminado", alto = 64.dp, tamanoTexto = 16.sp, habilitado = false, modifier = Modifier.weight(1f)) {}
                    // The next set number is one more than the entries in parciales; with two
                    // entries the button reads Empezar set 3.
                    partido.esperandoSet -> Boton("Empezar set ${partido.parciales.size + 1}", alto = 64.dp, tamanoTexto = 15.sp,
                        tipo = TipoBoton.PRIMARIO, habilitado = enLinea, modifier = Modifier.weight(1f)) {
                        onComando(Comando.Partido(Accion.EmpezarSet))
                    }
                    // Cerrar set does not send anything itself; it opens the confirmation dialog
                    // below.
                    ganador != null -> Boton("Cerrar set", alto = 64.dp, tamanoTexto = 16.sp, tipo = TipoBoton.PRIMARIO,
                        habilitado = enLinea, detalle = "${remoto.equipos[ganador].abrev} gana ${partido.puntos[ganador]}–${partido.puntos[1 - ganador]}",
                        modifier = Modifier.weight(1f)) { dialogoSet = true }
                    else -> Boton("Cerrar set", alto = 64.dp, tamanoTexto = 16.sp, habilitado = false, detalle = "al ganar el set", modifier = Modifier.weight(1f)) {}
                }
                // Each team's timeout needs the link and the rules' permission. The tile uses
                // clickable rather than Boton so it can show Pips under the label.
                val tmHabilitado = enLinea && ReglasVoley.puedeTiempoMuerto(partido, i)
                Column(
                    Modifier.weight(1f).height(64.dp).clip(RoundedCornerShape(12.dp))
                        .background(if (tmHabilitado) C.sup2 else C.off)
                        .clickable(tmHabilitado) { onComando(Comando.Partido(Accion.TiempoMuerto(i, 0L))) },
                    verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("T.M. ${remoto.equipos[i].abrev}", color = if (tmHabilitado) C.texto else C.offTxt,
                        fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Pips(partido.tiempos[i])
                }
            }
        }

        // Quitar punto (corrección).
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.atenuado(!enLinea)) {
            // Corrections are disabled at zero, so this row never asks to take a point below 0.
            repeat(2) { i ->
                Boton("−1 ${remoto.equipos[i].abrev}", alto = 64.dp, tamanoTexto = 22.sp, habilitado = puedeActuar && partido.puntos[i] > 0,
                    modifier = Modifier.weight(1f)) { onComando(Comando.Partido(Accion.Restar(i))) }
            }
        }

        // Abajo: los + 1 grandes.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.weight(1f).heightIn(min = 200.dp).atenuado(!enLinea)) {
            // The large +1 buttons fill the height left over, with a floor of 200 dp.
            repeat(2) { i ->
                BotonMas(Modifier.weight(1f).fillMaxSize(), marcadores[i], false, "+1", 96, "PUNTO ${marcadores[i].abrev}",
                    puedeActuar) { onComando(Comando.Partido(Accion.Punto(i))) }
            }
        }
    }

    if (panelCapas) {
        // A tap on the veil around the sheet closes the layer panel.
        Box(Modifier.fillMaxSize().background(C.velo).clickable { panelCapas = false }) {
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)).background(C.sup1)
                    .clickable(enabled = false) {}.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Capas · ${remoto.perfil}", color = C.texto, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f))
                    BotonIcono("✕", "Cerrar") { panelCapas = false }
                }
                if (remoto.capas.isEmpty()) Ayuda("Este perfil no tiene capas.")
                // A profile with no layers shows only the hint. Each switch sends the new
                // visibility for that layer id, and the switch shows the change only once the next
                // state arrives.
                remoto.capas.forEach { capa ->
                    FilaCapa(capa.nombre, capa.posicion, null) {
                        Interruptor(capa.visible) { onComando(Comando.Capa(capa.id, it)) }
                    }
                }
            }
        }
    }

    // Drawn only while a winner exists and the link is up.
    if (dialogoSet && ganador != null && enLinea) {
        val setCerrado = ReglasVoley.numeroSet(partido)
        val nombres = remoto.equipos.map { it.abrev }
        // Projected set count after closing. With sets at 1–1 and team 0 winning, the dialog says
        // 2–1; the real count still comes from the next state.
        val proyectado = partido.sets.toMutableList().also { it[ganador]++ }
        Dialogo(
            titulo = "¿Cerrar el set $setCerrado?",
            texto = "${nombres[0]} ${partido.puntos[0]} – ${partido.puntos[1]} ${nombres[1]}. " +
                "El video mostrará \"Fin set $setCerrado\" y los sets quedarán ${nombres[0]} ${proyectado[0]} – ${proyectado[1]} ${nombres[1]}. " +
                "Puedes deshacerlo.",
            alCerrar = { dialogoSet = false },
            acciones = {
                Boton("Cancelar", tipo = TipoBoton.BORDE, modifier = Modifier.weight(1f)) { dialogoSet = false }
                Boton("Cerrar set", tipo = TipoBoton.PRIMARIO, modifier = Modifier.weight(1f)) {
                    // Sends the close and dismisses the dialog in the same tap.
                    onComando(Comando.Partido(Accion.CerrarSet)); dialogoSet = false
                }
            },
        )
    }
}
