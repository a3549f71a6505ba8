/*
 * Runs the live broadcast screen: a camera preview backed by a Transmisor that streams, a
 * volleyball scoreboard driven by a Partido, and an optional ServidorRemoto that lets a second
 * phone keep score. Transmision creates all screen state as remembered MutableState holders. It
 * passes the holders themselves down to transmisionContenido, the dialog button rows and the plain
 * helper functions, which read and write them at call time through small accessor functions. Every
 * score change goes through Partido first (aplicar or deshacer), and only on success is
 * partido.estado copied into the state holder. That copy triggers effects that redraw the stream
 * overlay and push a text snapshot to the remote. Stopping halts the Transmisor, sends a last
 * snapshot marked DETENIDA and hands a Resumen to the caller.
 */
package cl.ixletra.voleylive.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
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
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.ixletra.voleylive.diseno.Perfil
import cl.ixletra.voleylive.modelo.Equipo
import cl.ixletra.voleylive.modelo.textoSobre
import cl.ixletra.voleylive.remoto.CapaRemota
import cl.ixletra.voleylive.remoto.Comando
import cl.ixletra.voleylive.remoto.EquipoRemoto
import cl.ixletra.voleylive.remoto.EstadoRemoto
import cl.ixletra.voleylive.remoto.Protocolo
import cl.ixletra.voleylive.remoto.codigoNuevo
import cl.ixletra.voleylive.stream.Calidad
import cl.ixletra.voleylive.util.Imagen
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.viewinterop.AndroidView
import cl.ixletra.voleylive.remoto.DestinoQr
import cl.ixletra.voleylive.remoto.ipLocal
import com.pedro.library.view.OpenGlView

/** Pantalla de transmisión: [alTerminar] vuelve a la configuración y [alFinalizar] abre el resumen. */
@Composable
fun PantallaTransmision(alTerminar: () -> Unit, alFinalizar: (Resumen) -> Unit) = Transmision(alTerminar, alFinalizar)

/**
 * Holds every piece of state for one visit to the screen; the remember blocks run once while this
 * call stays in composition, and the holders are shared with the helpers below instead of copying
 * their values.
 */
@Composable
private fun Transmision(
    alSalir: () -> Unit,
    alTerminar: (Resumen) -> Unit,
) {
    val contexto = LocalContext.current
    // Sesion is read once per entry, so later writes to Sesion while the screen is shown do not
    // reach equipos, calidad or the profile.
    val equipos = remember { Sesion.equipos }
    // Indices 0 and 1 of abrev are read directly in the dialog texts and button labels; the list
    // is also the team argument to partido.aplicar.
    val abrev = remember { equipos.map { it.abrev } }
    val calidad = remember { Sesion.calidad }
    // The profile found here supplies the layer list for the overlay, the Capas sheet and the
    // remote snapshot, and is used without a null check.
    val perfil = remember { RepositorioPerfiles(contexto).buscar(Sesion.perfilId) }
    // Logos are loaded once; this one list feeds the overlay bitmap, the plus buttons and the
    // base64 logos handed to the remote server.
    val equiposMarcador = remember {
        equipos.map { EquipoMarcador(it.abrev, it.iniciales, it.color, Imagenes.cargar(it.logo)) }
    }
    // Partido keeps the match state and the undo history; estadoEstado only mirrors partido.estado
    // after a change succeeds.
    val partido = remember {
        Partido(EstadoPartido(Sesion.mejorDe))
    }

    // Each holder is kept as a value, for passing to helpers, and as a delegated var, so reads in
    // this body subscribe the composition to it.
    val estadoEstado = remember { mutableStateOf(partido.estado) }
    var estado by estadoEstado
    // Starts with the ids of layers flagged visibleAlIniciar; for example, layers A (true) and B
    // (false) give the set {A}.
    val visiblesEstado = remember { mutableStateOf(perfil.capas.filter { it.visibleAlIniciar }.map { it.id }.toSet()) }
    var visibles by visiblesEstado
    // Stays null until the AndroidView factory runs vistaTransmision and stores the Transmisor it
    // creates.
    val transmisorEstado = remember { mutableStateOf<Transmisor?>(null) }
    var transmisor by transmisorEstado
    // Starts as LISTO and afterwards changes only through the state callback that vistaTransmision
    // gives the Transmisor.
    val txEstado = remember { mutableStateOf(EstadoTransmision.LISTO) }
    var tx by txEstado
    // Written through asignarBitrate from the Transmisor's bitrate callback in vistaTransmision.
    val bitrateEstado = remember { mutableLongStateOf(0L) }
    // Instante en que empezó la emisión; los segundos se derivan del reloj.
    val inicioMsEstado = remember { mutableStateOf<Long?>(null) }
    // Null until the first time the stream reports VIVO; it is never cleared here, so it also
    // marks that a broadcast has happened.
    var inicioMs by inicioMsEstado
    // Rewritten once a second by the ticker effect below; the clock pills and the remote snapshots
    // read it.
    val segundosEstado = remember { mutableLongStateOf(0L) }
    var segundos by segundosEstado
    // Set to true by the key-rejection callback in vistaTransmision and shown as the YouTube key
    // dialog.
    val errorClaveEstado = remember { mutableStateOf(false) }
    var errorClave by errorClaveEstado
    val confirmarDetenerEstado = remember { mutableStateOf(false) }
    var confirmarDetener by confirmarDetenerEstado
    val confirmarSetEstado = remember { mutableStateOf(false) }
    var confirmarSet by confirmarSetEstado
    val confirmarSetPendienteEstado = remember { mutableStateOf<Accion?>(null) }
    // Written by PantallaTransmisionReceptor; any non-null value shows the low-battery notice
    // until the 8-second effect clears it.
    val bateriaEstado = remember { mutableStateOf<Int?>(null) }
    var bateria by bateriaEstado
    // permitirRemoto stores a server here only after its iniciar call returns without throwing, so
    // the remote sheet's switch reads this as on or off.
    val servidorEstado = remember { mutableStateOf<ServidorRemoto?>(null) }
    var servidor by servidorEstado
    // Se vuelve true mientras un control remoto está conectado.
    val errorEstado = remember { mutableStateOf(false) }
    // Arma el snapshot que se envía al control remoto.
    val snapshotActual = rememberUpdatedState {
        // rememberUpdatedState keeps one State whose value is replaced on every recomposition; the
        // server receives closures that read this State when they are called, so a server started
        // earlier still builds snapshots from the current holders.
        snapshotTransmision(equipos, perfil, partido, txEstado, estadoEstado, segundosEstado, visiblesEstado)
    }
    // Atiende cada comando recibido del control remoto.
    val comandoActual = rememberUpdatedState { abr: String ->
        procesarComandoRemoto(perfil, partido, abrev, estadoEstado, visiblesEstado, abr)
    }

    // El overlay del marcador se dibuja fuera del hilo principal y se entrega al transmisor.
    val marcador = remember(estado) { datosMarcador(estado, equiposMarcador) }
    // The effect restarts whenever the scoreboard data, the visible layers or the Transmisor
    // change, and the restart cancels any render still running for older values.
    LaunchedEffect(marcador, visibles, transmisor) {
        // Before the Transmisor exists nothing is drawn; once vistaTransmision stores it, the
        // transmisor key changes and this effect runs again.
        val t = transmisor ?: return@LaunchedEffect
        val overlay = withContext(Dispatchers.Default) {
            // The visibles holder itself is handed over, so the render reads the layer set current
            // at the time it runs, on the Default dispatcher.
            bitmapTransmision(calidad, perfil, marcador, visiblesEstado)
        }
        // After withContext returns, execution is back in the effect's own context when the
        // finished bitmap is handed to the Transmisor.
        t.ponerOverlay(overlay)
    }

    // Cada cambio del partido, de la superposición o de la transmisión se
    // envía al control remoto.
    LaunchedEffect(estado, visibles, tx) {
        // Nothing is sent while no server is running. segundos is not a key, so clock ticks alone
        // are not pushed; the new time reaches the remote with the next change of estado, visibles
        // or tx.
        servidor?.enviar(
            snapshotTransmision(equipos, perfil, partido, txEstado, estadoEstado, segundosEstado, visiblesEstado)
        )
    }

    // El tiempo muerto se quita solo a los 30 segundos.
    LaunchedEffect(estado.tiempoMuerto, estado.tiempoMuertoDesde) {
        // The keys restart this wait for every new timeout; clearing it, for example by an undo,
        // cancels the pending removal.
        if (estado.tiempoMuerto == null) return@LaunchedEffect
        // Remaining wait measured from when the timeout began: with DURACION_TIEMPO_MUERTO_MS at
        // 30,000, a start at 1,000,000 and now at 1,012,000 give 18,000 ms.
        val espera = estado.tiempoMuertoDesde + ReglasVoley.DURACION_TIEMPO_MUERTO_MS - System.currentTimeMillis()
        // A timeout that has already expired (negative wait) is removed at once instead of
        // throwing.
        delay(espera.coerceAtLeast(0L))
        // The removal goes through Partido like any other action, so it updates the mirrored state
        // and the remote snapshot.
        transmisionAplicar(partido, abrev, estadoEstado, Accion.QuitarTiempoMuerto)
    }

    // Segundos de emisión derivados del reloj. Se recalcula cada segundo mientras emita.
    LaunchedEffect(inicioMs, tx) {
        // The loop condition reads the current inicioMs and tx on each pass and ends once the
        // stream is DETENIDA; the keys restart it when either changes.
        while (inicioMs != null && tx != EstadoTransmision.DETENIDA) {
            val ahora = System.currentTimeMillis()
            // Derived from the wall clock instead of counting ticks, so late ticks do not drift: a
            // start at 10,000 and now at 75,400 give 65 s. The !! follows the null check in the
            // same pass.
            segundos = (ahora - inicioMs!!) / 1000
            delay(1_000)
        }
    }

    // El aviso de batería se oculta solo a los 8 segundos.
    LaunchedEffect(bateria) {
        // A new battery value restarts this effect, so each reading gets its own full 8 seconds on
        // screen.
        if (bateria != null) {
            delay(8_000)
            bateria = null
        }
    }

    // Mantiene la pantalla encendida y escucha el nivel de batería mientras dure la pantalla.
    DisposableEffect(Unit) {
        // The cast requires the composition's context to be an Activity; any other Context throws
        // ClassCastException here.
        val activity = contexto as Activity
        val window = activity.window
        // The flag is set on the window, so it holds for as long as the window keeps it, not only
        // for this composable.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val receptor = PantallaTransmisionReceptor(bateriaEstado)
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the current
        // battery state right after registering.
        activity.registerReceiver(receptor, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // As the last expression this is the effect's DisposableEffectResult; it receives the same
        // receiver and window that were set up above.
        PantallaTransmisionDisposeVentana(contexto, receptor, window)
    }

    // Al salir de la pantalla se detiene el servidor del control remoto.
    DisposableEffect(Unit) {
        // The holder, not its value, is handed over, so cleanup sees whatever server is running
        // when the screen leaves, not the null present at first composition.
        PantallaTransmisionDisposeServidor(servidorEstado)
    }

    // Volver atrás durante la emisión pide confirmación.
    val enVivo = tx == EstadoTransmision.VIVO || tx == EstadoTransmision.RECONECTANDO
    // Back still asks for confirmation after a stop: once inicioMs is set, for example after going
    // VIVO and then DETENIDA, leaving needs the Detener dialog.
    BackHandler {
        if (enVivo || inicioMs != null) confirmarDetener = true else alSalir()
    }

    // Also serves as the "active" flag for scoring, timeouts and Cambiar saque, so all of these
    // are disabled between sets and after the match ends.
    val puedeCerrarSet = !estado.esperandoSet && !ReglasVoley.terminado(estado)
    // Null while no team has won the current set; otherwise a team index, used below to index sets
    // and puntos.
    val ganador = ReglasVoley.ganadorSet(estado)

    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        // Receives holders rather than values, so the content and its click handlers always read
        // and write the same state as this function.
        transmisionContenido(
            equipos, equiposMarcador, puedeCerrarSet, partido, abrev, calidad,
            txEstado, inicioMsEstado, errorClaveEstado,
            bitrateEstado, transmisorEstado, segundosEstado,
            servidorEstado, errorEstado, alSalir,
            confirmarSetPendienteEstado, confirmarDetenerEstado,
            estadoEstado, ganador, confirmarSetEstado, bateriaEstado, perfil, visiblesEstado,
            contexto, snapshotActual, comandoActual,
        )
    }

    // "Cerrar set" pide confirmación.
    if (confirmarSet && ganador != null) {
        // The dialog exists only while a winner exists; if the winner goes away, for example after
        // a remote undo, the dialog disappears even though confirmarSet stays true.
        val numSet = ReglasVoley.numeroSet(estado)
        // A copy, so the preview can add the won set without changing estado.sets: sets [1, 0]
        // with ganador 0 preview as 1 – 0 becoming 2 – 0 in the text.
        val marcadores = estado.sets.toMutableList()
        marcadores[ganador]++
        val titulo = "¿Cerrar el set $numSet?"
        // Shows the current points and the set count that closing would produce, both as ordered
        // pairs of team 0 then team 1.
        val detalle = "${abrev[0]} ${estado.puntos[0]} – ${estado.puntos[1]} ${abrev[1]}. " +
            "El video mostrará \"Fin set $numSet\" y los sets quedarán " +
            "${abrev[0]} ${marcadores[0]} – ${marcadores[1]} ${abrev[1]}. Puedes deshacerlo."
        // Dismissing the dialog only clears the flag; the set is closed only by the dialog's
        // primary button.
        Dialogo(titulo, detalle, { confirmarSet = false }) {
            transmisionBotonesCierreSet(partido, abrev, confirmarSetEstado, estadoEstado)
        }
    }

    if (confirmarDetener) {
        Dialogo(
            "¿Detener la transmisión?",
            "Los espectadores dejarán de ver el partido. El marcador actual se guarda en el resumen.",
            { confirmarDetener = false },
        ) {
            // Gets every holder terminarTransmision needs, so a stop from this dialog reads the
            // latest score, layers and times.
            transmisionBotonesSeguirDetener(
                equipos, perfil, partido, alTerminar, confirmarDetenerEstado, calidad, transmisorEstado,
                servidorEstado, txEstado, estadoEstado, segundosEstado, visiblesEstado, inicioMsEstado,
            )
        }
    }

    if (errorClave) {
        Dialogo(
            "YouTube rechazó la clave de transmisión",
            "Revisa que la clave sea la del evento correcto y que la transmisión en vivo esté habilitada en YouTube Studio.",
            { errorClave = false },
        ) {
            // Revisar clave leaves through alSalir, the same exit the ✕ button uses when not live.
            transmisionBotonesCerrarRevisar(alSalir, errorClaveEstado)
        }
    }
}

/**
 * These one-line readers return the holder's value at the moment of the call, so lambdas created
 * in an earlier composition still see current state.
 */
private fun leerEstadoPartido(state: MutableState<EstadoPartido>): EstadoPartido {
    return state.value
}

internal fun capasVisibles(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

private fun leerTransmisor(state: MutableState<Transmisor?>): Transmisor? {
    return state.value
}

private fun leerEstadoTransmision(state: MutableState<EstadoTransmision>): EstadoTransmision {
    return state.value
}

private fun leerMarcaTiempo(state: MutableLongState): Long {
    return state.longValue
}

private fun leerMarcaInicio(state: MutableState<Long?>): Long? {
    return state.value
}

private fun leerTiempoAcumulado(state: MutableLongState): Long {
    return state.longValue
}

private fun leerActivo(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * These one-line writers replace the holder's value; every composable that read the holder
 * recomposes when the new value differs.
 */
private fun asignarActivo(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun leerConfirmarDetener(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun asignarConfirmarDetener(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun leerVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun asignarVisible(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun leerTexto(state: MutableState<String>): String {
    return state.value
}

private fun leerNumero(state: MutableState<Int?>): Int? {
    return state.value
}

internal fun leerServidor(state: MutableState<ServidorRemoto?>): ServidorRemoto? {
    return state.value
}

private fun leerRemotoActivo(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun asignarRemotoActivo(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Applies an action to Partido with the team abbreviations; when aplicar returns false the state
 * is left untouched, so no overlay redraw or remote push follows.
 */
private fun transmisionAplicar(
    partido: Partido,
    list: List<String>,
    state: MutableState<EstadoPartido>,
    accion: Accion
) {
    if (partido.aplicar(accion, list)) {
        // mutableStateOf compares with structural equality by default, so writing an EstadoPartido
        // equal to the previous one does not trigger the estado effects.
        asignarEstadoPartido(state, partido.estado)
    }
}

/**
 * Same pattern as transmisionAplicar for undo: the mirrored state changes only when Partido
 * reports that something was undone.
 */
private fun deshacerAccion(
    partido: Partido,
    state: MutableState<EstadoPartido>
) {
    if (partido.deshacer()) {
        asignarEstadoPartido(state, partido.estado)
    }
}

/**
 * transmision defaults to the current tx value; terminarTransmision passes DETENIDA so the final
 * snapshot reports a stop before tx itself changes.
 */
private fun snapshotTransmision(
    list: List<Equipo>,
    perfil: Perfil,
    partido: Partido,
    estado: MutableState<EstadoTransmision>,
    estadoPartido: MutableState<EstadoPartido>,
    tiempo: MutableLongState,
    visibles: MutableState<Set<String>>,
    transmision: EstadoTransmision = leerEstadoTransmision(estado),
): String {
    // Teams go out with name, abbreviation and colour only; the logos go to the server through a
    // separate callback in permitirRemoto.
    val equipos = list.map { EquipoRemoto(it.nombre, it.abrev, it.color) }
    // Layers are sent in reverse order of the profile
    val capas = perfil.capas.reversed().map { capa ->
        CapaRemota(capa.id, capa.nombre, capa.posicion.texto, capasVisibles(visibles).contains(capa.id))
    }
    // Combines the current match state, team data, transmission state, elapsed seconds, profile
    // name, layer list and undo flag into the text sent to the remote.
    return Protocolo.estado(
        EstadoRemoto(
            leerEstadoPartido(estadoPartido), equipos, transmision, leerTiempoAcumulado(tiempo),
            perfil.nombre, capas, partido.puedeDeshacer,
        )
    )
}

/**
 * Handles one raw text message from the remote: score and undo commands take the same Partido path
 * as the on-screen buttons, and layer commands edit the visible set.
 */
private fun procesarComandoRemoto(
    perfil: Perfil,
    partido: Partido,
    list: List<String>,
    state: MutableState<EstadoPartido>,
    visibles: MutableState<Set<String>>,
    s: String
) {
    // The command is parsed together with the current time, taken on arrival of the message.
    val comando = Protocolo.leerComando(s, System.currentTimeMillis())
    when (comando) {
        is Comando.Partido -> transmisionAplicar(partido, list, state, comando.accion)
        // A remote undo uses the same Partido history as the on-screen Deshacer button.
        Comando.Deshacer -> deshacerAccion(partido, state)
        is Comando.Capa -> {
            // Only layers that exist in the current profile can be toggled
            if (perfil.capas.any { it.id == comando.id }) {
                // Adding an id already in the set, or removing one that is absent, produces an
                // equal set, so no redraw follows.
                asignarCapasVisibles(
                    visibles,
                    if (comando.visible) capasVisibles(visibles) + comando.id else capasVisibles(visibles) - comando.id
                )
            }
        }
        // Text that does not parse as a command yields null and is ignored.
        null -> Unit
    }
}

/**
 * Called with the switch's new value: any running server is first stopped and cleared and the
 * connected flag reset, so turning on always starts a fresh server with a new code.
 */
private fun permitirRemoto(
    context: Context,
    state: MutableState<ServidorRemoto?>,
    state1: MutableState<Boolean>,
    list: List<EquipoMarcador>,
    state2: State<() -> String>,
    state3: State<(String) -> Unit>,
    z: Boolean
) {
    val remoto = leerServidor(state)
    remoto?.detener()
    asignarServidor(state, null)
    asignarRemotoActivo(state1, false)
    if (z) {
        // The four callbacks supply the logos as base64, build a snapshot, report connection
        // changes and handle each received command; the last three read holders or State at call
        // time.
        val remoto1 = ServidorRemoto(
            context,
            codigoNuevo(),
            {
                list.map { Imagen.base64(it.logo) }
            },
            { leerFuncionTexto(state2).invoke() },
            {
                asignarRemotoActivo(state1, it)
            },
            {
                leerFuncionAccion(state3).invoke(it)
            })
        // If iniciar throws, the holder stays null, so the switch turns back off and the sheet
        // shows no code.
        try {
            remoto1.iniciar()
            asignarServidor(state, remoto1)
        } catch (e: Exception) {
            asignarServidor(state, null)
        }
    }
}

/**
 * Order matters: the Transmisor is stopped first, then the remote gets a snapshot marked DETENIDA,
 * and only then is the Resumen built and handed to alTerminar.
 */
private fun terminarTransmision(
    alTerminar: (Resumen) -> Unit,
    partido: Partido,
    equipos: List<Equipo>,
    calidad: Calidad,
    transmisor: MutableState<Transmisor?>,
    servidor: MutableState<ServidorRemoto?>,
    perfil: Perfil,
    tx: MutableState<EstadoTransmision>,
    estado: MutableState<EstadoPartido>,
    segundos: MutableLongState,
    visibles: MutableState<Set<String>>,
    inicioMs: MutableState<Long?>
) {
    // When no Transmisor was ever created, there is nothing to stop.
    leerTransmisor(transmisor)?.detener()
    val remoto = leerServidor(servidor)
    remoto?.enviar(
        snapshotTransmision(
            equipos,
            perfil,
            partido,
            tx,
            estado,
            segundos,
            visibles,
            EstadoTransmision.DETENIDA
        )
    )
    // The broadcast duration runs from the first VIVO to now: a start at 100,000 and now at
    // 460,000 give 360,000 ms, and a match never broadcast gives 0.
    val l = leerMarcaInicio(inicioMs)
    alTerminar.invoke(
        Resumen(
            partido.estado,
            equipos,
            if (l != null) {
                System.currentTimeMillis() - l
            } else 0L,
            calidad
        )
    )
}

/**
 * Used by the ✕ button; enVivo comes from the last composition, while inicioMs is read when the
 * button is clicked.
 */
private fun ejecutarSiInactivo(
    enVivo: Boolean,
    alSalir: () -> Unit,
    inicioMs: MutableState<Long?>,
    confirmarDetener: MutableState<Boolean>
) {
    // Leaves only when not live and no start mark exists; otherwise the stop confirmation is
    // asked for instead.
    if (!enVivo && leerMarcaInicio(inicioMs) == null) {
        alSalir.invoke()
    } else {
        asignarConfirmarDetener(confirmarDetener, true)
    }
}

// Buttons of the broadcast screen: the disconnect button, the buttons of the end-of-set,
// stop and key dialogs, and the set-close button.

// Solo aparece mientras hay un cliente remoto conectado.
@Composable
internal fun transmisionDesconectarBoton(
    remoto: ServidorRemoto,
    conectado: MutableState<Boolean>,
) {
    // The button is shown only while conectado is true and disappears as soon as it turns false.
    if (conectado.value) {
        // The click only asks the server to drop the client; the button goes away once the
        // server's callback sets conectado to false.
        Boton(
            "Desconectar",
            tipo = TipoBoton.BORDE,
            alto = 44.dp,
            tamanoTexto = 15.sp,
            onClick = {
                remoto.desconectarCliente()
            },
        )
    }
}

// Los dos botones del bloque inferior del diálogo de cierre, en su fila.

@Composable
internal fun RowScope.transmisionBotonesCierreSet(
    partido: Partido,
    abrev: List<String>,
    confirmarSet: MutableState<Boolean>,
    estado: MutableState<EstadoPartido>,
) {
    // Cancel only closes the dialog and leaves the score as it is.
    Boton("Cancelar", tipo = TipoBoton.BORDE, onClick = { confirmarSet.value = false }, modifier = Modifier.weight(1f))
    // The dialog closes even when Partido rejects CerrarSet; in that case the score stays as it
    // was.
    Boton(
        "Cerrar set",
        tipo = TipoBoton.PRIMARIO,
        onClick = {
            transmisionAplicar(partido, abrev, estado, Accion.CerrarSet)
            confirmarSet.value = false
        },
        modifier = Modifier.weight(1f),
    )
}

/**
 * "Seguir transmitiendo" only dismisses the dialog. "Detener" dismisses it and then passes all the
 * broadcast, set and recording state to terminarTransmision.
 */
@Composable
internal fun RowScope.transmisionBotonesSeguirDetener(
    equipos: List<Equipo>,
    perfil: Perfil,
    partido: Partido,
    alTerminar: (Resumen) -> Unit,
    confirmarDetener: MutableState<Boolean>,
    calidad: Calidad,
    transmisor: MutableState<Transmisor?>,
    servidor: MutableState<ServidorRemoto?>,
    tx: MutableState<EstadoTransmision>,
    estado: MutableState<EstadoPartido>,
    segundos: MutableLongState,
    visibles: MutableState<Set<String>>,
    inicioMs: MutableState<Long?>,
) {
    // Closes the dialog and keeps broadcasting, without changing any stream state.
    Boton("Seguir transmitiendo", tipo = TipoBoton.BORDE, onClick = { confirmarDetener.value = false }, modifier = Modifier.weight(1f))
    // The dialog flag is cleared before terminarTransmision, whose alTerminar call hands the
    // Resumen to the caller.
    Boton(
        "Detener",
        tipo = TipoBoton.VIVO,
        onClick = {
            confirmarDetener.value = false
            terminarTransmision(alTerminar, partido, equipos, calidad, transmisor, servidor, perfil, tx, estado, segundos, visibles, inicioMs)
        },
        modifier = Modifier.weight(1f),
    )
}

@Composable
internal fun RowScope.transmisionBotonesCerrarRevisar(
    alRevisar: () -> Unit,
    errorClave: MutableState<Boolean>,
) {
    // Closes the notice and stays on the screen.
    Boton("Cerrar", tipo = TipoBoton.BORDE, onClick = { errorClave.value = false }, modifier = Modifier.weight(1f))
    // The dialog is hidden before alRevisar runs, so the key review starts with the dialog already
    // dismissed.
    Boton(
        "Revisar clave",
        tipo = TipoBoton.PRIMARIO,
        onClick = {
            errorClave.value = false
            alRevisar()
        },
        modifier = Modifier.weight(1f),
    )
}

// Cierra el set cuando ya hay ganador, mostrando qué set cierra y el marcador final.

@Composable
private fun BotonCerrarSet(
    modifier: Modifier,
    partido: EstadoPartido,
    ganador: Int?,
    nombres: List<String>,
    colorGanador: Color,
    onCerrar: () -> Unit,
    onEmpezarSet: () -> Unit,
) {
    // Prioridad de estados: terminado > partido por empezar (esperandoSet) > set en curso.
    when {
        // Checked first, so a finished match always shows the disabled "Partido terminado" button,
        // even while esperandoSet is also true.
        ReglasVoley.terminado(partido) ->
            Boton(
                texto = "Partido terminado",
                modifier = modifier,
                habilitado = false,
                detalle = "detén la transmisión",
                alto = 64.dp,
                tamanoTexto = 16.sp,
                onClick = {},
            )
        // The label counts closed sets plus one: two entries in parciales show "Empezar set 3".
        partido.esperandoSet ->
            Boton(
                texto = "Empezar set ${partido.parciales.size + 1}",
                onClick = onEmpezarSet,
                modifier = modifier,
                tipo = TipoBoton.PRIMARIO,
                detalle = "marcador a 0–0",
                alto = 64.dp,
                tamanoTexto = 16.sp,
            )
        // 1 - ganador picks the other team: ganador 1 with puntos [23, 25] gives detalle
        // "<nombres[1]> gana 25–23".
        ganador != null ->
            Boton(
                texto = "Cerrar set ${ReglasVoley.numeroSet(partido)}",
                onClick = onCerrar,
                modifier = modifier,
                tipo = TipoBoton.PRIMARIO,
                detalle = "${nombres[ganador]} gana ${partido.puntos[ganador]}–${partido.puntos[1 - ganador]}",
                alto = 64.dp,
                tamanoTexto = 16.sp,
            )
        else ->
            Boton(
                texto = "Cerrar set",
                onClick = { },
                modifier = modifier,
                habilitado = false,
                detalle = "se activa al ganar el set",
                alto = 64.dp,
                tamanoTexto = 16.sp,
                color = colorGanador,
            )
    }
}

/**
 * A status pill. With a null color the dot is left out, as in the DETENIDA state, and each extra
 * label gets its own divider.
 */
@Composable
fun Pildora(
    titulo: String,
    color: Color?,
    textColor: Color,
    vararg extra: String,
) {
    Row(
        Modifier
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xE00B0D10))
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Example: Pildora("EN VIVO", C.vivo, C.texto, reloj, calidad.texto) shows a dot, the
        // title, a divider, the clock, a divider and the quality text.
        color?.let { Punto(it) }
        Text(titulo, color = textColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        extra.forEach { etiqueta ->
            // Thin vertical divider before each extra label
            Box(
                Modifier
                    .width(1.dp)
                    .height(18.dp)
                    .background(C.borde)
            )
            Text(
                etiqueta,
                color = C.texto2,
                fontSize = 15.sp,
                fontFamily = condensada,
            )
        }
    }
}

/**
 * A smaller pill whose dot and text both take the given color; used for "Control conectado".
 */
@Composable
fun Chip(texto: String, color: Color) {
    Row(
        Modifier
            .height(32.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xE00B0D10))
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Punto(color, 8.dp)
        Text(texto, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

// Plus button that adds a point to a team: a colour strip, the team logo and short name,
// a large centre text and a footer in the team colour.
@Composable
fun BotonMas(
    m: Modifier, eq: EquipoMarcador, conPelota: Boolean,
    centro: String, tamano: Int, pie: String, habilitado: Boolean, alClic: () -> Unit,
) {
    // Disabled buttons ignore clicks through clickable(enabled = habilitado); onClickLabel gives
    // accessibility services the action name.
    Column(
            m
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xF0171B21))
                .border(2.dp, Color(eq.color), RoundedCornerShape(16.dp))
                .clickable(enabled = habilitado, onClickLabel = "Sumar punto ${eq.abrev}",
                    onClick = alClic).atenuado(!habilitado),
    ) {
        Box(Modifier.fillMaxWidth().height(10.dp).background(Color(eq.color)))
        Row(
            Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            LogoEquipo(eq.iniciales, eq.color, eq.logo, 30.dp)
            Text(eq.abrev, color = C.texto, fontFamily = condensada, fontSize = 24.sp,
                maxLines = 1, modifier = Modifier.weight(1f))
            if (conPelota) Pelota(28.dp)
        }
        // weight(1f) lets the centre text fill whatever height is left between the header row and
        // the 40 dp footer of the caller's fixed-height column.
        Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) {
            Text(centro, color = C.texto, fontFamily = condensada, fontSize = tamano.sp)
        }
        Box(
            Modifier.fillMaxWidth().height(40.dp).background(Color(eq.color)),
            Alignment.Center,
        ) {
            Text(pie, color = Color(textoSobre(eq.color)), fontWeight = FontWeight.Black,
                fontSize = 20.sp)
        }
    }
}

/**
 * Always draws two dots: the first cantidad are filled, so 1 gives one filled and one outlined, 2
 * or more fill both, and 0 or less fills none.
 */
@Composable
fun Pips(cantidad: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
        repeat(2) { i ->
            val base = Modifier.size(10.dp).clip(CircleShape)
            Box(
                if (i < cantidad) base.background(C.acento)
                else base.border(2.dp, C.texto2, CircleShape),
            )
        }
    }
}

/**
 * One team's controls: a large plus button showing its points, then a row with minus and timeout
 * whose order is mirrored for team 1.
 */
@Composable
private fun ColumnaEquipo(
    modifier: Modifier,
    equipo: Int,
    nombre: String,
    marcador: EquipoMarcador,
    partido: EstadoPartido,
    activo: Boolean,
    onSumar: () -> Unit,
    onRestar: () -> Unit,
    onAccion: () -> Unit,
) {
    Column(modifier.width(168.dp), Arrangement.spacedBy(8.dp), Alignment.Start) {
        // The ball shows only for the serving team, and only while scoring is active.
        val esSaque = partido.saque == equipo && activo
        val puntosTxt = partido.puntos[equipo].toString()
        // The plus button shows the points in 76 sp and always reads "+1" in its footer.
        BotonMas(
            Modifier.fillMaxWidth().height(188.dp),
            marcador,
            esSaque,
            puntosTxt,
            76,
            "+1",
            activo,
            onSumar,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The shared background colour for the minus and timeout buttons while they are
            // enabled.
            val colorNeutro = Color(0xF0232933)
            // Botón de acción del equipo.
            val tiempoMuerto: @Composable () -> Unit = {
                columnaEquipoTiempoMuerto(partido, equipo, colorNeutro, nombre, onAccion)
            }
            // Restar punto del equipo.
            val restarPunto: @Composable () -> Unit = {
                Boton("\u22121", modifier = Modifier.weight(1f),
                    habilitado = activo && partido.puntos[equipo] > 0,
                    alto = 64.dp, tamanoTexto = 24.sp, color = colorNeutro, onClick = onRestar)
            }
            // El orden de los botones depende del lado del equipo.
            if (equipo == 0) {
                // Team 0 sits on the left and team 1 on the right, so this ordering puts each
                // team's minus button on its outer edge.
                restarPunto()
                tiempoMuerto()
            } else {
                tiempoMuerto()
                restarPunto()
            }
        }
    }
}

/**
 * puedeTiempoMuerto is evaluated three times for the background, the click state and the text
 * colour; all use the same estado and equipo, so the three agree.
 */
@Composable
private fun RowScope.columnaEquipoTiempoMuerto(estado: EstadoPartido, equipo: Int, color: Color, nombre: String, onTiempoMuerto: () -> Unit) {
    Column(
        Modifier
            .weight(1f).height(64.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (ReglasVoley.puedeTiempoMuerto(estado, equipo)) color else C.off)
            .clickable(
                enabled = ReglasVoley.puedeTiempoMuerto(estado, equipo),
                onClickLabel = "Tiempo muerto $nombre",
                onClick = onTiempoMuerto
            ),
        Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
        Alignment.CenterHorizontally
    ) {
        Text(
            "T. muerto",
            color = if (ReglasVoley.puedeTiempoMuerto(
                    estado,
                    equipo
                )
            ) C.texto else C.offTxt,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        // tiempos[equipo] decides how many of the two pips are filled.
        Pips(estado.tiempos[equipo])
    }
}

private fun asignarEstadoPartido(state: MutableState<EstadoPartido>, arg1: EstadoPartido) {
    state.value = arg1
}

private fun asignarCapasVisibles(state: MutableState<Set<String>>, arg1: Set<String>) {
    state.value = arg1
}

private fun setTransmisor(state: MutableState<Transmisor?>, arg1: Transmisor?) {
    state.value = arg1
}

private fun setEstadoTransmision(state: MutableState<EstadoTransmision>, arg1: EstadoTransmision) {
    state.value = arg1
}

private fun asignarBitrate(state: MutableLongState, arg1: Long) {
    state.longValue = arg1
}

private fun setBoxedLong(state: MutableState<Long?>, arg1: Long?) {
    state.value = arg1
}

private fun setLongValueB(state: MutableLongState, arg1: Long) {
    state.longValue = arg1
}

private fun setTexto(state: MutableState<String?>, arg1: String?) {
    state.value = arg1
}

internal fun setEntero(state: MutableState<Int?>, arg1: Int?) {
    state.value = arg1
}

private fun asignarServidor(state: MutableState<ServidorRemoto?>, arg1: ServidorRemoto?) {
    state.value = arg1
}

/**
 * This returns the stored function, not its result.
 */
private fun leerFuncionTexto(state: State<() -> String>): () -> String {
    return state.value
}

/**
 * Like leerFuncionTexto, returns the stored handler; the caller invokes it with the received text.
 */
private fun leerFuncionAccion(state: State<(String) -> Unit>): (String) -> Unit {
    return state.value
}

/**
 * Todo lo que va sobre la cámara: arriba salir, el estado de la emisión, el control conectado,
 * capas, remoto y el botón de emitir; a los lados los dos equipos; al centro saque, deshacer y
 * cierre de set; el aviso de batería y las hojas de capas y de control remoto.
 */
@Composable
private fun BoxWithConstraintsScope.transmisionContenido(
    equipos: List<Equipo>,
    equiposMarcador: List<EquipoMarcador>,
    puedeCerrarSet: Boolean,
    partido: Partido,
    abrev: List<String>,
    calidad: Calidad,
    tx: MutableState<EstadoTransmision>,
    inicioMs: MutableState<Long?>,
    errorClave: MutableState<Boolean>,
    bitrate: MutableLongState,
    transmisor: MutableState<Transmisor?>,
    segundos: MutableLongState,
    servidor: MutableState<ServidorRemoto?>,
    conectado: MutableState<Boolean>,
    alSalir: () -> Unit,
    confirmarSetPendiente: MutableState<Accion?>,
    confirmarDetener: MutableState<Boolean>,
    estado: MutableState<EstadoPartido>,
    ganador: Int?,
    confirmarSet: MutableState<Boolean>,
    bateria: MutableState<Int?>,
    perfil: Perfil,
    visibles: MutableState<Set<String>>,
    contexto: Context,
    snapshotActual: State<() -> String>,
    comandoActual: State<(String) -> Unit>,
) {
    // Open flags of the Capas and Control remoto sheets, remembered in this function's own
    // composition slot.
    val hojaCapas = remember { mutableStateOf(false) }
    val hojaRemoto = remember { mutableStateOf(false) }
    // One read of the match state for this composition, shared by every button below.
    val e = leerEstadoPartido(estado)
    val enVivo = leerEstadoTransmision(tx) == EstadoTransmision.VIVO || leerEstadoTransmision(tx) == EstadoTransmision.RECONECTANDO
    // Reading segundos here subscribes this content to the ticker, so the clock text changes each
    // second while the stream runs.
    val reloj = reloj(leerMarcaTiempo(segundos))
    // The AndroidView factory runs when the view is created, and with it vistaTransmision builds
    // the Transmisor; it is added first in the Box, so the controls draw on top.
    AndroidView({ vistaTransmision(calidad, tx, inicioMs, errorClave, bitrate, transmisor, it) }, Modifier.fillMaxSize())

    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            BotonIcono("✕", "Salir") { ejecutarSiInactivo(enVivo, alSalir, inicioMs, confirmarDetener) }
            // Each transmission state picks its pill; SIN_CONEXION shows no clock, and LISTO shows
            // the quality without a clock.
            when (leerEstadoTransmision(tx)) {
                EstadoTransmision.LISTO -> Pildora("LISTO", C.texto3, C.texto, calidad.texto)
                EstadoTransmision.VIVO -> Pildora("EN VIVO", C.vivo, C.texto, reloj, calidad.texto)
                EstadoTransmision.RECONECTANDO -> Pildora("RECONECTANDO", C.alerta, C.alerta, reloj)
                EstadoTransmision.SIN_CONEXION -> Pildora("SIN CONEXIÓN", C.error, C.error)
                EstadoTransmision.DETENIDA -> Pildora("DETENIDA", null, C.texto2, reloj)
            }
            if (leerRemotoActivo(conectado)) Chip("Control conectado", C.ok)
            // The weighted empty box pushes the Capas, Remoto and emit buttons to the right edge.
            Box(Modifier.weight(1f))
            Boton("Capas", alto = 44.dp, tamanoTexto = 15.sp, onClick = { asignarVisible(hojaCapas, true) })
            Boton("Remoto", alto = 44.dp, tamanoTexto = 15.sp, onClick = { asignarVisible(hojaRemoto, true) })
            // While live or reconnecting, Detener only opens the confirmation; in any other state
            // Transmitir starts the stream with Sesion.clave, and does nothing if no Transmisor
            // exists yet.
            if (enVivo) {
                Boton("Detener", tipo = TipoBoton.PELIGRO, alto = 44.dp, tamanoTexto = 15.sp,
                    onClick = { asignarConfirmarDetener(confirmarDetener, true) })
            } else {
                Boton("Transmitir", tipo = TipoBoton.VIVO, alto = 44.dp, tamanoTexto = 15.sp,
                    onClick = { leerTransmisor(transmisor)?.iniciar(Sesion.clave) })
            }
        }
        Row(
            Modifier.fillMaxWidth().weight(1f),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Two passes: pass 0 places team 0 on the left; pass 1 first adds the centre column,
            // then team 1, so SpaceBetween spreads the three across the row.
            repeat(2) { i ->
                if (i == 1) {
                    Column(Modifier.width(220.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Boton("⇄ Cambiar saque", Modifier.fillMaxWidth(), habilitado = puedeCerrarSet,
                            onClick = { transmisionAplicar(partido, abrev, estado, Accion.CambiarSaque) })
                        // takeIf yields null when there is nothing to undo, so no detail line is
                        // shown then.
                        Boton("↶ Deshacer", Modifier.fillMaxWidth(), habilitado = partido.puedeDeshacer,
                            detalle = e.ultima.takeIf { partido.puedeDeshacer },
                            onClick = { deshacerAccion(partido, estado) })
                        // Closing a set only opens the confirmation dialog; starting a set is
                        // applied to Partido right away.
                        BotonCerrarSet(Modifier.fillMaxWidth(), e, ganador, abrev, C.sup2,
                            { confirmarSet.value = true },
                            { transmisionAplicar(partido, abrev, estado, Accion.EmpezarSet) })
                    }
                }
                // The timeout action carries the time of the click.
                ColumnaEquipo(
                    Modifier, i, abrev[i], equiposMarcador[i], e, puedeCerrarSet,
                    { transmisionAplicar(partido, abrev, estado, Accion.Punto(i)) },
                    { transmisionAplicar(partido, abrev, estado, Accion.Restar(i)) },
                    { transmisionAplicar(partido, abrev, estado, Accion.TiempoMuerto(i, System.currentTimeMillis())) },
                )
            }
        }
    }

    // Any non-null battery value shows this notice, placed below the top bar.
    leerNumero(bateria)?.let {
        Aviso("Batería baja", "Queda $it %. Conecta el cargador para no cortar la transmisión.",
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 72.dp))
    }

    if (leerVisible(hojaCapas)) {
        HojaLateral("Capas", { asignarVisible(hojaCapas, false) }) {
            // The help line appears for an empty profile, and the loop below then adds no rows.
            if (perfil.capas.isEmpty()) Ayuda("El diseño \"${perfil.nombre}\" no tiene capas.")
            // Mismo orden que recibe el control remoto: la capa de más arriba primero.
            perfil.capas.reversed().forEach { capa ->
                FilaCapa(capa.nombre, capa.posicion.texto, Imagenes.cargar(capa.archivo)) {
                    // The same add-or-remove update the remote's Capa command makes; here the id
                    // comes from the profile, so no existence check is needed.
                    Interruptor(capa.id in capasVisibles(visibles)) { si ->
                        asignarCapasVisibles(visibles, if (si) capasVisibles(visibles) + capa.id else capasVisibles(visibles) - capa.id)
                    }
                }
            }
        }
    }

    if (leerVisible(hojaRemoto)) {
        HojaLateral("Control remoto", { asignarVisible(hojaRemoto, false) }) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.weight(1f)) {
                    Text("Permitir control remoto", color = C.texto, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Ayuda("Otro teléfono en la misma red Wi-Fi lleva el marcador (Controlar marcador).")
                }
                // The switch reads as on while a server exists; each toggle goes through
                // permitirRemoto, which always stops the current server first.
                Interruptor(leerServidor(servidor) != null) {
                    permitirRemoto(contexto, servidor, conectado, equiposMarcador, snapshotActual, comandoActual, it)
                }
            }
            val remoto = leerServidor(servidor)
            if (remoto != null) {
                // The local address is looked up once per server instance, not on every
                // recomposition.
                val ip = remember(remoto) { ipLocal() }
                Etiqueta("CÓDIGO")
                Text(remoto.codigo, color = C.acento, fontSize = 44.sp, fontFamily = condensada, letterSpacing = 6.sp)
                if (ip != null) {
                    // The QR image is rebuilt only when the server or the address changes; it
                    // encodes the address, port and code for the remote to join.
                    val qr = remember(remoto, ip) { Imagen.qr(Protocolo.textoQr(DestinoQr(ip, remoto.puerto, remoto.codigo))) }
                    Image(qr.asImageBitmap(), "Código QR del control remoto",
                        Modifier.size(200.dp).clip(RoundedCornerShape(12.dp)).align(Alignment.CenterHorizontally))
                    Ayuda("$ip:${remoto.puerto}")
                } else {
                    // Without a local address no QR is drawn, and the code has to be typed on the
                    // other phone.
                    Ayuda("Sin Wi-Fi: conecta ambos teléfonos a la misma red e ingresa el código.", error = true)
                }
                // The connected chip and the disconnect button show only while the server reports
                // a connected client.
                if (leerRemotoActivo(conectado)) {
                    Chip("Control conectado", C.ok)
                    transmisionDesconectarBoton(remoto, conectado)
                } else {
                    Ayuda("Esperando al control…")
                }
            }
        }
    }
}

/**
 * La vista de la cámara con su Transmisor: la emisión cuenta desde la primera vez en vivo (una
 * reconexión no reinicia el reloj), una clave rechazada abre su aviso y el bitrate queda en [bitrate].
 */
internal fun vistaTransmision(
    calidad: Calidad,
    tx: MutableState<EstadoTransmision>,
    inicioMs: MutableState<Long?>,
    errorClave: MutableState<Boolean>,
    bitrate: MutableLongState,
    transmisor: MutableState<Transmisor?>,
    contexto: Context,
): OpenGlView {
    // Called from the AndroidView factory; it also stores the new Transmisor in its holder, which
    // starts the overlay effect.
    val vista = OpenGlView(contexto)
    // The three callbacks report each state change, a rejected key and each bitrate reading into
    // the shared holders.
    val t = Transmisor(contexto, vista, calidad, { e ->
        setEstadoTransmision(tx, e)
        // Only the first VIVO sets the start: VIVO at 100,000, then RECONECTANDO, then VIVO at
        // 160,000 keep 100,000, so the clock does not restart.
        if (e == EstadoTransmision.VIVO && leerMarcaInicio(inicioMs) == null) setBoxedLong(inicioMs, System.currentTimeMillis())
    }, { asignarActivo(errorClave, true) }, { asignarBitrate(bitrate, it) })
    // The surface holder callback receives the same Transmisor that is stored below.
    vista.holder.addCallback(PantallaTransmisionCallback(t))
    setTransmisor(transmisor, t)
    return vista
}

// PantallaTransmisionFila, PantallaTransmisionCelda y PantallaTransmisionContenido reciben el
// Composer en invoke. Estas funciones no son @Composable: arman el contenido como lambda
// @Composable y la invocan con ese Composer.

@Suppress("UNCHECKED_CAST")
internal fun transmisionFila(
    equipos: List<*>, perfil: Perfil, partido: Partido, alTerminar: Function1<*, *>,
    confirmarDetener: MutableState<*>, calidad: Calidad, transmisor: MutableState<*>, servidor: MutableState<*>,
    tx: MutableState<*>, estado: MutableState<*>, segundos: MutableLongState, visibles: MutableState<*>,
    inicioMs: MutableState<*>, ambito: RowScope, composer: Composer, cambios: Int,
) {
    // The parameters arrive untyped and are cast back here; these generic casts are unchecked, so
    // a wrong element type only fails once an element is used.
    val fila: @Composable RowScope.() -> Unit = {
        transmisionBotonesSeguirDetener(
            equipos as List<Equipo>, perfil, partido, alTerminar as (Resumen) -> Unit,
            confirmarDetener as MutableState<Boolean>, calidad, transmisor as MutableState<Transmisor?>,
            servidor as MutableState<ServidorRemoto?>, tx as MutableState<EstadoTransmision>,
            estado as MutableState<EstadoPartido>, segundos, visibles as MutableState<Set<String>>,
            inicioMs as MutableState<Long?>,
        )
    }
    (fila as Function3<RowScope, Composer, Int, Unit>)(ambito, composer, cambios)
}

@Suppress("UNCHECKED_CAST")
internal fun transmisionBotonFila(
    ambito: RowScope, estado: EstadoPartido, equipo: Int, color: Long, nombre: String, accion: Function0<*>,
    composer: Composer, cambios: Int,
) {
    // The colour arrives as a Long and is turned into a Color from its packed ULong value.
    val celda: @Composable () -> Unit = {
        ambito.columnaEquipoTiempoMuerto(estado, equipo, Color(color.toULong()), nombre) { accion.invoke() }
    }
    (celda as Function2<Composer, Int, Unit>)(composer, cambios)
}

@Suppress("UNCHECKED_CAST")
internal fun transmisionCaja(
    equipos: List<*>, equiposMarcador: List<*>, puedeCerrarSet: Boolean, partido: Partido, abrev: List<*>,
    calidad: Calidad, tx: MutableState<*>, inicioMs: MutableState<*>, errorClave: MutableState<*>,
    bitrate: MutableLongState, transmisor: MutableState<*>, segundos: MutableLongState, servidor: MutableState<*>,
    conectado: MutableState<*>, alSalir: Function0<*>, confirmarSetPendiente: MutableState<*>,
    confirmarDetener: MutableState<*>, estado: MutableState<*>, ganador: Int?, confirmarSet: MutableState<*>,
    bateria: MutableState<*>, perfil: Perfil, visibles: MutableState<*>, contexto: Context,
    snapshotActual: State<*>, comandoActual: State<*>, ambito: BoxWithConstraintsScope, composer: Composer, cambios: Int,
) {
    // Same cast-and-invoke pattern as transmisionFila, building the full screen content inside the
    // given BoxWithConstraintsScope.
    val caja: @Composable BoxWithConstraintsScope.() -> Unit = {
        transmisionContenido(
            equipos as List<Equipo>, equiposMarcador as List<EquipoMarcador>, puedeCerrarSet, partido,
            abrev as List<String>, calidad, tx as MutableState<EstadoTransmision>, inicioMs as MutableState<Long?>,
            errorClave as MutableState<Boolean>, bitrate, transmisor as MutableState<Transmisor?>, segundos,
            servidor as MutableState<ServidorRemoto?>, conectado as MutableState<Boolean>, { alSalir.invoke() },
            confirmarSetPendiente as MutableState<Accion?>, confirmarDetener as MutableState<Boolean>,
            estado as MutableState<EstadoPartido>, ganador, confirmarSet as MutableState<Boolean>,
            bateria as MutableState<Int?>, perfil, visibles as MutableState<Set<String>>, contexto,
            snapshotActual as State<() -> String>, comandoActual as State<(String) -> Unit>,
        )
    }
    (caja as Function3<BoxWithConstraintsScope, Composer, Int, Unit>)(ambito, composer, cambios)
}
