package cl.ixletra.voleylive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.ixletra.voleylive.marcador.EquipoMarcador
import cl.ixletra.voleylive.voley.EstadoPartido

@Composable
fun Pips(cantidad: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
        // Always draws two dots: the first `cantidad` are filled and the rest outlined, so 1 gives
        // one filled and one hollow, 0 or less gives none filled, and 2 or more fills both.
        repeat(2) { i ->
            val base = Modifier.size(10.dp).clip(CircleShape)
            Box(
                if (i < cantidad) base.background(C.acento)
                else base.border(2.dp, C.texto2, CircleShape),
            )
        }
    }
}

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
        // The serve marker shows only while the column is active, even when this team holds the
        // serve.
        val esSaque = partido.saque == equipo && activo
        val puntosTxt = partido.puntos[equipo].toInt().toString()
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
        // Both small buttons take weight 1f, so they split the row width equally.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val couleurNeutre = Color(0xF0232933)
            // Botón de acción del equipo.
            val statTimeout: @Composable () -> Unit = {
                Boton("T${partido.timeouts[equipo].toInt()}", modifier = Modifier.weight(1f),
                    alto = 64.dp, tamanoTexto = 11.sp, color = couleurNeutre, onClick = onAccion)
            }
            // Restar punto del equipo.
            val restarPunto: @Composable () -> Unit = {
                Boton("\u22121", modifier = Modifier.weight(1f),
                    habilitado = activo && partido.puntos[equipo] > 0,
                    alto = 64.dp, tamanoTexto = 24.sp, color = couleurNeutre, onClick = onRestar)
            }
            // El orden de los botones depende del lado del equipo.
            if (equipo == 0) {
                // Team 0 puts the minus button first and team 1 puts it last, so the two columns
                // mirror each other.
                restarPunto()
                statTimeout()
            } else {
                statTimeout()
                restarPunto()
            }
        }
    }
}
