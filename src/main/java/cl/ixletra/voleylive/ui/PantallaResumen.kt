/*
 * Builds the end-of-broadcast summary screen from a Resumen. The left column shows the result
 * header, a score table with one column per set and a sets cell per team. The right column shows
 * the broadcast duration, the quality and a button that calls alNueva. The match state in
 * r.partido, checked through ReglasVoley, decides whether a set in progress is added as an extra
 * column and whether a winner is highlighted. duracionTexto turns the stored millisecond duration
 * into the text on the duration card.
 */
package cl.ixletra.voleylive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.ixletra.voleylive.Resumen
import cl.ixletra.voleylive.diseno.Imagenes
import cl.ixletra.voleylive.voley.ReglasVoley

/**
 * Integer division drops leftover seconds, so 3_725_000 ms becomes 62 min and prints "1 h 2 min",
 * while 59_999 ms prints "0 min"; the hour form appears only from 60 whole minutes.
 */
fun duracionTexto(ms: Long): String {
    val totalMin = ms / 60_000
    return if (totalMin >= 60) "${totalMin / 60} h ${totalMin % 60} min" else "$totalMin min"
}

/** Resumen del partido transmitido y opción de iniciar una nueva. */
@Composable
fun PantallaResumen(r: Resumen, alNueva: () -> Unit) {
    val partido  = r.partido
    val terminado = ReglasVoley.terminado(partido)
    // A set counts as in progress only if the match is not over, no new set is pending, and at
    // least one point has been scored, so an unstarted 0–0 set never gets a column.
    val enCurso  = !terminado && !partido.esperandoSet && partido.puntos.sum() > 0
    // Parciales cerrados, más el set en juego si la transmisión se detuvo a mitad
    val sets     = if (enCurso) partido.parciales + listOf(partido.puntos) else partido.parciales
    // Used below as an index into r.equipos and compared with each row index; null falls back to
    // the "Resultado al detener" heading.
    val ganador  = ReglasVoley.ganadorPartido(partido)
    Row(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp, vertical = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(28.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Weight 1 gives this column all the width left after the fixed 380 dp statistics column,
        // and it scrolls when many set columns make it tall.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The heading depends only on terminado, so a stopped match that still has a winner
            // gets the stopped label together with the winner block.
            Etiqueta(if (terminado) "PARTIDO FINALIZADO" else "TRANSMISIÓN DETENIDA ANTES DEL FINAL")
            if (ganador != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val g = r.equipos[ganador]
                    LogoEquipo(g.iniciales, g.color, Imagenes.cargar(g.logo), 56.dp)
                    Column {
                        Text("Ganó", color = C.texto2, fontSize = 15.sp)
                        Text(g.nombre, color = C.texto, fontSize = 28.sp, fontWeight = FontWeight.Black)
                    }
                }
            } else {
                Text("Resultado al detener", color = C.texto, fontSize = 30.sp, fontWeight = FontWeight.Black)
            }
            // Tabla de marcadores por set
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // This empty cell has the same 1.4 weight as the team cell in each row, which
                // keeps the set headers over their score columns.
                Box(Modifier.weight(1.4f))
                sets.forEachIndexed { i, _ ->
                    val et = if (enCurso && i == sets.size - 1) "SET ${i + 1} (en curso)" else "SET ${i + 1}"
                    Text(
                        et, Modifier.weight(1f), color = C.texto3, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
                Text("SETS", Modifier.width(64.dp), color = C.texto3, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
            // The table always draws exactly two teams, so 1 - idx in the rows is the opponent's
            // index.
            for (idx in 0..1) {
                val e = r.equipos[idx]
                Box(Modifier.fillMaxWidth().height(1.dp).background(C.linea))
                Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
                    Row(Modifier.weight(1.4f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        LogoEquipo(e.iniciales, e.color, Imagenes.cargar(e.logo), 40.dp)
                        Text(e.abrev, color = C.texto, fontSize = 30.sp, fontFamily = condensada)
                    }
                    sets.forEachIndexed { i, t ->
                        val parcial = enCurso && i == sets.size - 1
                        Text(
                            "${t[idx]}", Modifier.weight(1f),
                            color = when {
                                // A partial set always uses the alert color; otherwise the higher
                                // score is bright and the lower or tied score is dimmed, e.g.
                                // 25–23 shows 25 in C.texto and 23 in C.texto3.
                                parcial -> C.alerta
                                t[idx] > t[1 - idx] -> C.texto
                                else -> C.texto3
                            },
                            fontSize = 28.sp, fontFamily = condensada, textAlign = TextAlign.Center
                        )
                    }
                    // The match winner's sets cell is filled with the accent color; in any other
                    // case, including no winner, it uses C.sup2.
                    Box(
                        Modifier
                            .width(64.dp)
                            .height(56.dp)
                            .background(if (ganador == idx) C.acento else C.sup2),
                        contentAlignment = Alignment.Center
                    ) {
                        // Shows the team's entry in partido.sets; this total comes from the match
                        // state, not from a count of the columns above.
                        Text(
                            partido.sets[idx].toString(),
                            color = if (ganador == idx) C.acentoTxt else C.texto,
                            fontSize = 32.sp,
                            fontFamily = condensada
                        )
                    }
                }
            }
        }
        // Estadísticas
        Column(Modifier.width(380.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Tarjeta(Modifier.fillMaxWidth()) {
                Etiqueta("DURACIÓN DE LA TRANSMISIÓN")
                Text(duracionTexto(r.duracionMs), color = C.texto, fontSize = 34.sp, fontFamily = condensada)
            }
            Tarjeta(Modifier.fillMaxWidth()) {
                Etiqueta("CALIDAD")
                Text("${r.calidad.texto} · YouTube", color = C.texto, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            // This weighted spacer pushes the button to the bottom of the right column.
            Box(Modifier.weight(1f))
            // Pressing the button only calls alNueva; the caller decides what a new broadcast
            // involves.
            Boton("Nueva transmisión", Modifier.fillMaxWidth(), TipoBoton.PRIMARIO,
                alto = 64.dp, tamanoTexto = 19.sp, onClick = alNueva)
        }
    }
}
