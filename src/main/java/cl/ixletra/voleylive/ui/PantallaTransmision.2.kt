package cl.ixletra.voleylive.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cl.ixletra.voleylive.Resumen
import cl.ixletra.voleylive.diseno.Perfil
import cl.ixletra.voleylive.marcador.EquipoMarcador
import cl.ixletra.voleylive.modelo.Equipo
import cl.ixletra.voleylive.remoto.CapaRemota
import cl.ixletra.voleylive.remoto.Comando
import cl.ixletra.voleylive.remoto.EquipoRemoto
import cl.ixletra.voleylive.remoto.EstadoRemoto
import cl.ixletra.voleylive.remoto.EstadoTransmision
import cl.ixletra.voleylive.remoto.Protocolo
import cl.ixletra.voleylive.remoto.ServidorRemoto
import cl.ixletra.voleylive.remoto.codigoNuevo
import cl.ixletra.voleylive.stream.Calidad
import cl.ixletra.voleylive.stream.Transmisor
import cl.ixletra.voleylive.util.Imagen
import cl.ixletra.voleylive.voley.Accion
import cl.ixletra.voleylive.voley.EstadoPartido
import cl.ixletra.voleylive.voley.Partido
import kotlin.reflect.KFunction

private fun leerEstadoPartido(state: MutableState<EstadoPartido>): EstadoPartido {
    return state.value
}

private fun capasVisibles(state: MutableState<Set<String>>): Set<String> {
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

private fun asignarActivo(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun leerPausado(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun asignarPausado(state: MutableState<Boolean>, z: Boolean) {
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

private fun leerServidor(state: MutableState<ServidorRemoto?>): ServidorRemoto? {
    return state.value
}

private fun leerRemotoActivo(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun asignarRemotoActivo(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun aplicarAccion(
    partido: Partido,
    list: List<String>,
    state: MutableState<EstadoPartido>,
    accion: Accion
) {
    // State is replaced only when the match reports that the action changed something.
    if (partido.aplicar(accion, list)) {
        asignarEstadoPartido(state, partido.estado)
    }
}

private fun deshacerAccion(
    partido: Partido,
    state: MutableState<EstadoPartido>
) {
    // Nothing is published when there was nothing to undo.
    if (partido.deshacer()) {
        asignarEstadoPartido(state, partido.estado)
    }
}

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
    val protocolo = Protocolo
    val partido1 = leerEstadoPartido(estadoPartido)
    val list1 = list.map { EquipoRemoto(it.nombre, it.abrev, it.color) }
    val l = leerTiempoAcumulado(tiempo)
    val nombre = perfil.nombre
    // Layers are sent in reverse order of the profile
    val list2 = perfil.capas.reversed().map { capa ->
        CapaRemota(capa.id, capa.nombre, capa.posicion.texto, capasVisibles(visibles).contains(capa.id))
    }
    val puedeDeshacer = partido.puedeDeshacer
    return protocolo.estado(EstadoRemoto(partido1, list1, transmision, l, nombre, list2, puedeDeshacer))
}

private fun procesarComandoRemoto(
    perfil: Perfil,
    partido: Partido,
    list: List<String>,
    state: MutableState<EstadoPartido>,
    visibles: MutableState<Set<String>>,
    s: String
) {
    val comando = Protocolo.leerComando(s, System.currentTimeMillis())
    when (comando) {
        is Comando.Partido -> aplicarAccion(partido, list, state, comando.accion)
        Comando.Deshacer -> deshacerAccion(partido, state)
        is Comando.Capa -> {
            // Only layers that exist in the current profile can be toggled
            val capas = perfil.capas
            if (capas.any { it.id == comando.id }) {
                val capa = comando
                asignarCapasVisibles(
                    visibles,
                    if (capa.visible) capasVisibles(visibles) + capa.id else capasVisibles(visibles) - capa.id
                )
            }
        }
        // Commands that cannot be parsed are ignored.
        null -> Unit
    }
}

private fun permitirRemoto(
    context: Context,
    state: MutableState<ServidorRemoto?>,
    state1: MutableState<Boolean>,
    list: List<EquipoMarcador>,
    state2: State<() -> String>,
    state3: State<KFunction<Unit>>,
    z: Boolean
) {
    // Any running server is always stopped and cleared first, so calling this with false turns
    // remote control off and true replaces the server with a fresh one under a new code.
    val remoto = leerServidor(state)
    remoto?.detener()
    asignarServidor(state, null)
    asignarRemotoActivo(state1, false)
    if (z) {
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
                // Each incoming command text is handed to whichever function state3 holds when the
                // command arrives.
                @Suppress("UNCHECKED_CAST")
                (leerFuncionAccion(state3) as (String) -> Unit).invoke(it)
            })
        // If starting fails, no server is kept and the remote flag stays false.
        try {
            remoto1.iniciar()
            asignarServidor(state, remoto1)
        } catch (e: Exception) {
            asignarServidor(state, null)
        }
    }
}

private fun terminarTransmision(
    function: (Resumen) -> Unit,
    partido: Partido,
    list: List<Equipo>,
    calidad: Calidad,
    state: MutableState<Transmisor?>,
    state1: MutableState<ServidorRemoto?>,
    perfil: Perfil,
    state2: MutableState<EstadoTransmision>,
    state3: MutableState<EstadoPartido>,
    state4: MutableLongState,
    state5: MutableState<Set<String>>,
    state6: MutableState<Long?>
) {
    // The transmitter is stopped before clients are told, so the final snapshot goes out after the
    // stream has ended.
    leerTransmisor(state)?.detener()
    val remoto = leerServidor(state1)
    // Clients get one last snapshot marked DETENIDA, whatever the stored transmission state says.
    remoto?.enviar(
        snapshotTransmision(
            list,
            perfil,
            partido,
            state2,
            state3,
            state4,
            state5,
            EstadoTransmision.DETENIDA
        )
    )
    val l = leerMarcaInicio(state6)
    function.invoke(
        Resumen(
            partido.estado,
            list,
            if (l != null) {
                System.currentTimeMillis() - l
            } else 0L,
            calidad
        )
    )
}

private fun ejecutarSiInactivo(
    z: Boolean,
    function: () -> Unit,
    state: MutableState<Long?>,
    state1: MutableState<Boolean>
) {
    // The action runs only when z is false and no start mark exists; otherwise the screen is
    // paused instead.
    if (!z && leerMarcaInicio(state) == null) {
        function.invoke()
    } else {
        asignarPausado(state1, true)
    }
}
