package cl.ixletra.voleylive.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.ixletra.voleylive.diseno.Perfil
import cl.ixletra.voleylive.remoto.ServidorRemoto
import cl.ixletra.voleylive.stream.Calidad
import cl.ixletra.voleylive.voley.Accion
import cl.ixletra.voleylive.voley.EstadoPartido
import cl.ixletra.voleylive.voley.Partido
import cl.ixletra.voleylive.voley.ReglasVoley

// Buttons of the broadcast screen: the disconnect button, the buttons of the end-of-set,
// stop and key dialogs, and the set-close button.

// Solo aparece mientras hay un cliente remoto conectado.
@Composable
internal fun transmisionDesconectarBoton(
    remoto: ServidorRemoto,
    enviando: MutableState<Boolean>,
) {
    // The button is shown only while enviando is true and disappears as soon as it turns false.
    if (enviando.value) {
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
    equipos: List<String>,
    motivoCierre: MutableState<Boolean>,
    estado: MutableState<EstadoPartido>,
) {
    Boton("Cancelar", tipo = TipoBoton.BORDE, onClick = { motivoCierre.value = false }, modifier = Modifier.weight(1f))
    // The CerrarSet action is applied before the dialog flag is cleared, both in the same click.
    Boton(
        "Cerrar set",
        tipo = TipoBoton.PRIMARIO,
        onClick = {
            transmisionAplicar(partido, equipos, estado, Accion.CerrarSet)
            motivoCierre.value = false
        },
        modifier = Modifier.weight(1f),
    )
}

/**
 * "Seguir transmitiendo" only dismisses the dialog. "Detener" dismisses it and then passes all the
 * broadcast, set and recording state to transmisionTerminar.
 */
@Composable
internal fun RowScope.transmisionBotonesSeguirDetener(
    equipos: List<String>,
    perfil: Perfil,
    partido: Partido,
    iniciar: (Perfil) -> Unit,
    finTerminar: MutableState<Boolean>,
    calidad: Calidad,
    estado: MutableState<EstadoPartido>,
    entreSets: MutableState<Boolean>,
    motivo: MutableState<Boolean>,
    grabando: MutableState<Boolean>,
    inicioTs: MutableLongState,
    marcando: MutableState<Boolean>,
    finTs: MutableState<Long?>,
) {
    Boton("Seguir transmitiendo", tipo = TipoBoton.BORDE, onClick = { finTerminar.value = false }, modifier = Modifier.weight(1f))
    Boton(
        "Detener",
        tipo = TipoBoton.VIVO,
        onClick = {
            finTerminar.value = false
            transmisionTerminar(iniciar, partido, equipos, calidad, estado, entreSets, perfil, motivo, grabando, inicioTs, marcando, finTs)
        },
        modifier = Modifier.weight(1f),
    )
}

@Composable
internal fun RowScope.transmisionBotonesCerrarRevisar(
    onLimpiar: () -> Unit,
    motivoCierre: MutableState<Boolean>,
) {
    Boton("Cerrar", tipo = TipoBoton.BORDE, onClick = { motivoCierre.value = false }, modifier = Modifier.weight(1f))
    // The dialog is hidden before onLimpiar runs, so the key review starts with the dialog already
    // dismissed.
    Boton(
        "Revisar clave",
        tipo = TipoBoton.PRIMARIO,
        onClick = {
            motivoCierre.value = false
            onLimpiar()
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
        // This is checked first so a finished match shows only a disabled button and never offers
        // to start or close another set.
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
        // The next set's number is one more than the closed sets in parciales. After two closed
        // sets the button reads "Empezar set 3".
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
        // ganador indexes both nombres and puntos, and 1 - ganador is the other team, so it must
        // be 0 or 1. With ganador = 1 and puntos [23, 25], the subtext reads "<name of team 1>
        // gana 25–23".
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
