package cl.ixletra.voleylive.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import cl.ixletra.voleylive.Resumen
import cl.ixletra.voleylive.Sesion
import cl.ixletra.voleylive.diseno.Imagenes
import cl.ixletra.voleylive.diseno.RepositorioPerfiles
import cl.ixletra.voleylive.marcador.EquipoMarcador
import cl.ixletra.voleylive.remoto.EstadoTransmision
import cl.ixletra.voleylive.remoto.ServidorRemoto
import cl.ixletra.voleylive.stream.Transmisor
import cl.ixletra.voleylive.voley.Accion
import cl.ixletra.voleylive.voley.EstadoPartido
import cl.ixletra.voleylive.voley.Partido
import cl.ixletra.voleylive.voley.ReglasVoley
import cl.ixletra.voleylive.voley.datosMarcador
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
private fun Transmision(
    alSalir: () -> Unit,
    alTerminar: (Resumen) -> Unit,
) {
    val contexto = LocalContext.current
    val equipos = remember { Sesion.equipos }
    val abrev = remember { equipos.map { it.abrev } }
    val calidad = remember { Sesion.calidad }
    val perfil = remember { RepositorioPerfiles(contexto).buscar(Sesion.perfilId) }
    val equiposMarcador = remember {
        equipos.map { EquipoMarcador(it.abrev, it.iniciales, it.color, Imagenes.cargar(it.logo)) }
    }
    val partido = remember {
        Partido(EstadoPartido(Sesion.mejorDe))
    }

    var estado by remember { mutableStateOf(partido.estado) }
    var visibles by remember { mutableStateOf(perfil.capas.filter { it.visibleAlIniciar }.map { it.id }.toSet()) }
    var transmisor by remember { mutableStateOf<Transmisor?>(null) }
    var tx by remember { mutableStateOf(EstadoTransmision.LISTO) }
    var duracion by remember { mutableLongStateOf(0L) }
    // Instante en que empezó la emisión; los segundos se derivan del reloj.
    var inicioMs by remember { mutableStateOf<Long?>(null) }
    var segundos by remember { mutableLongStateOf(0L) }
    var errorClave by remember { mutableStateOf(false) }
    var confirmarDetener by remember { mutableStateOf(false) }
    var confirmarSet by remember { mutableStateOf(false) }
    var confirmarSetPendiente by remember { mutableStateOf<Accion?>(null) }
    var bateria by remember { mutableStateOf<Int?>(null) }
    var servidor by remember { mutableStateOf<ServidorRemoto?>(null) }
    var error by remember { mutableStateOf(false) }
    // Arma el snapshot que se envía al control remoto.
    val snapshotActual = rememberUpdatedState {
        transmisionSnapshot(equipos, perfil, partido, tx, estado, segundos, visibles)
    }
    // Atiende cada comando recibido del control remoto.
    val comandoActual = rememberUpdatedState { abr: String ->
        transmisionComandoRemoto(perfil, partido, abrev, { estado = it }, visibles, { visibles = it }, abr)
    }

    // El overlay del marcador se dibuja fuera del hilo principal y se entrega al transmisor.
    val marcador = remember(estado) { datosMarcador(estado, equiposMarcador) }
    // Keyed on the transmitter too, so an overlay is pushed as soon as one exists. A new key
    // cancels any render still in progress.
    LaunchedEffect(marcador, visibles, transmisor) {
        val t = transmisor ?: return@LaunchedEffect
        val overlay = withContext(Dispatchers.Default) {
            transmisionBitmap(calidad, perfil, marcador, visibles)
        }
        t.ponerOverlay(overlay)
    }

    // Cada cambio del partido, de la superposición o de la transmisión se
    // envía al control remoto.
    LaunchedEffect(estado, visibles, tx) {
        // Not keyed on segundos, so the per-second tick does not resend. The elapsed time travels
        // with the next real change.
        servidor?.enviar(
            transmisionSnapshot(equipos, perfil, partido, tx, estado, segundos, visibles)
        )
    }

    // El tiempo muerto se quita solo a los 30 segundos.
    LaunchedEffect(estado.tiempoMuerto, estado.tiempoMuertoDesde) {
        if (estado.tiempoMuerto == null) return@LaunchedEffect
        // Waits only what is left of the 30 seconds, so a restart mid-timeout keeps the original
        // deadline. Example: started at 10 000 ms, now 25 000 ms, so it waits 15 000 ms. If the
        // time has already passed, it clears at once.
        val espera = estado.tiempoMuertoDesde + 30_000L - System.currentTimeMillis()
        delay(espera.coerceAtLeast(0L))
        transmisionAplicar(partido, abrev, { estado = it }, Accion.QuitarTiempoMuerto)
    }

    // Segundos de emisión derivados del reloj. Se recalcula cada segundo mientras emita.
    LaunchedEffect(inicioMs, tx) {
        // The loop ends when emission stops or the start instant is cleared. Changing either key
        // restarts it.
        while (inicioMs != null && tx != EstadoTransmision.DETENIDA) {
            val ahora = System.currentTimeMillis()
            // Computed from the start instant rather than by counting ticks, so delay drift never
            // accumulates. Example: start 1 000 ms, now 62 500 ms, so 61 s.
            segundos = (ahora - inicioMs!!) / 1000
            delay(1_000)
        }
    }

    // El aviso de batería se oculta solo a los 8 segundos.
    LaunchedEffect(bateria) {
        if (bateria != null) {
            // Setting null restarts this effect, which then does nothing.
            delay(8_000)
            bateria = null
        }
    }

    // Mantiene la pantalla encendida y escucha el nivel de batería mientras dure la pantalla.
    DisposableEffect(Unit) {
        // Requires the composable to be hosted directly by an Activity; any other context fails
        // this cast.
        val activity = contexto as Activity
        val window = activity.window
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Local to this effect, so the warning fires at most once while the screen stays open.
        var avisado = false
        val receptor = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) {
                val nivel = i?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: return
                val escala = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                // Missing extras arrive as -1, and a zero scale would divide by zero, so both are
                // ignored.
                if (nivel < 0 || escala <= 0) return
                // Integer percentage. Example: level 50 on scale 200 gives 25, which triggers the
                // warning.
                val pct = nivel * 100 / escala
                // Avisa una sola vez cuando la batería llega al 25 % o menos.
                if (pct <= 25 && !avisado) {
                    avisado = true
                    bateria = pct
                }
            }
        }
        // This broadcast is sticky, so the current level is delivered right after registering.
        activity.registerReceiver(receptor, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        onDispose {
            contexto.unregisterReceiver(receptor)
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Al salir de la pantalla se detiene el servidor del control remoto.
    DisposableEffect(Unit) {
        // Reads servidor at disposal time, so it stops whichever server was assigned last.
        onDispose { servidor?.detener() }
    }

    // Volver atrás durante la emisión pide confirmación.
    val enVivo = tx == EstadoTransmision.VIVO || tx == EstadoTransmision.RECONECTANDO
    BackHandler {
        // Asks for confirmation whenever emission has started, even when the state is neither live
        // nor reconnecting.
        if (enVivo || inicioMs != null) confirmarDetener = true else alSalir()
    }

    val reglas = ReglasVoley
    val puedeCerrarSet = !estado.esperandoSet && !reglas.terminado(estado)
    val ganador = reglas.ganadorSet(estado)

    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        transmisionContenido(
            equipos, equiposMarcador, puedeCerrarSet, partido, abrev, calidad,
            tx, { tx = it }, inicioMs, { inicioMs = it }, { errorClave = it },
            duracion, { duracion = it }, transmisor, { transmisor = it }, segundos,
            servidor, { servidor = it }, error, { error = it }, alSalir,
            confirmarSetPendiente, { confirmarSetPendiente = it }, { confirmarDetener = it },
            estado, ganador, { confirmarSet = it }, bateria, perfil, visibles, { visibles = it },
            contexto, snapshotActual, comandoActual,
        )
    }

    // "Cerrar set" pide confirmación.
    if (confirmarSet && ganador != null) {
        val numSet = reglas.numeroSet(estado)
        // Works on a copy, so estado is untouched until the set is actually closed. Example: sets
        // 1–0 with winner 1 preview as 1–1.
        val marcadores = estado.sets.toMutableList()
        marcadores[ganador]++
        val titulo = "¿Cerrar el set $numSet?"
        val detalle = "${abrev[0]} ${estado.puntos[0]} – ${estado.puntos[1]} ${abrev[1]}. " +
            "El video mostrará \"Fin set $numSet\" y los sets quedarán " +
            "${abrev[0]} ${marcadores[0]} – ${marcadores[1]} ${abrev[1]}. Puedes deshacerlo."
        Dialogo(titulo, detalle, { confirmarSet = false }) {
            TextButton(onClick = { confirmarSet = false }) { Text("Seguir jugando") }
            TextButton(onClick = {
                confirmarSet = false
                transmisionAplicar(partido, abrev, { estado = it }, Accion.TerminarSet)
            }) { Text("Cerrar set") }
        }
    }

    if (confirmarDetener) {
        Dialogo(
            "¿Detener la transmisión?",
            "Los espectadores dejarán de ver el partido. El marcador actual se guarda en el resumen.",
            { confirmarDetener = false },
        ) {
            transmisionBotonesDetener(
                equipos, perfil, partido, alTerminar, { confirmarDetener = it }, calidad, transmisor,
                servidor, tx, { tx = it }, estado, segundos, visibles, { inicioMs = it },
            )
        }
    }

    if (errorClave) {
        Dialogo(
            "YouTube rechazó la clave de transmisión",
            "Revisa que la clave sea la del evento correcto y que la transmisión en vivo esté habilitada en YouTube Studio.",
            { errorClave = false },
        ) {
            transmisionBotonesClave(alSalir, { errorClave = it })
        }
    }
}
