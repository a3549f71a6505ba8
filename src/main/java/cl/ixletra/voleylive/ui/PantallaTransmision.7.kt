package cl.ixletra.voleylive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.ixletra.voleylive.remoto.EstadoTransmision
import cl.ixletra.voleylive.remoto.ServidorRemoto
import cl.ixletra.voleylive.stream.Transmisor
import cl.ixletra.voleylive.voley.EstadoPartido
import cl.ixletra.voleylive.voley.ReglasVoley
import kotlin.reflect.KFunction

@Composable
private fun RowScope.columnaEquipoTiempoMuerto(estado: EstadoPartido, equipo: Int, color: Color, nombre: String, onTiempoMuerto: () -> Unit) {
    // The colour, the click switch and the label colour each call ReglasVoley.puedeTiempoMuerto on
    // their own, so a team that cannot call a time-out is greyed out and ignores taps in the same
    // frame.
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
        // equipo doubles as the index into estado.tiempos, so it must be a valid index there as
        // well as a team number for ReglasVoley.
        Pips(estado.tiempos[equipo])
    }
}

private fun setPartido(state: MutableState<EstadoPartido>, arg1: EstadoPartido) {
    state.value = arg1
}

private fun setConjunto(state: MutableState<Set<String>>, arg1: Set<String>) {
    state.value = arg1
}

private fun setTransmisor(state: MutableState<Transmisor?>, arg1: Transmisor?) {
    state.value = arg1
}

private fun setEstadoTransmision(state: MutableState<EstadoTransmision>, arg1: EstadoTransmision) {
    state.value = arg1
}

private fun setLongValueA(state: MutableLongState, arg1: Long) {
    state.longValue = arg1
}

/**
 * Here null is a separate value from 0, unlike the MutableLongState setters, which always hold a
 * number.
 */
private fun setBoxedLong(state: MutableState<Long?>, arg1: Long?) {
    state.value = arg1
}

private fun setLongValueB(state: MutableLongState, arg1: Long) {
    state.longValue = arg1
}

private fun setTexto(state: MutableState<String?>, arg1: String?) {
    state.value = arg1
}

private fun setEntero(state: MutableState<Int?>, arg1: Int?) {
    state.value = arg1
}

private fun setServidorRemoto(state: MutableState<ServidorRemoto?>, arg1: ServidorRemoto?) {
    state.value = arg1
}

/**
 * This returns the stored function, not its result; null means no function is set.
 */
private fun leerFuncionTexto(state: State<(() -> String?)?>): (() -> String?)? {
    return state.value
}

private fun leerFuncionRef(state: State<KFunction<Unit>?>): KFunction<Unit>? {
    return state.value
}
