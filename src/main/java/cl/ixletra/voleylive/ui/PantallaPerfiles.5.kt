package cl.ixletra.voleylive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.ixletra.voleylive.diseno.Capa
import cl.ixletra.voleylive.diseno.Imagenes
import cl.ixletra.voleylive.diseno.PosicionCapa

/**
 * Edits one layer without holding its state. Every change goes through onCambio, so the caller
 * must pass the updated capa back for the controls to move.
 */
@Composable
private fun EditarCapa(
    capa: Capa, onVolver: () -> Unit, onCambiarImagen: () -> Unit,
    onCambio: (Capa) -> Unit, onEliminar: () -> Unit,
) {
    // Reloaded on every recomposition. A null result still shows the row, with "No se pudo leer"
    // and no size.
    val bmp = Imagenes.cargar(capa.archivo)

    Row(Modifier, Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
        BotonIcono("←", "Volver a la lista", onVolver)
        Box(Modifier.weight(1f)) {
            CampoTexto(capa.nombre, { cambiarNombre(onCambio, capa, it) })
        }
    }

    FilaCapa("Imagen", bmp?.let { "${it.width}×${it.height} px" } ?: "No se pudo leer", bmp) {
        Boton("Cambiar", tipo = TipoBoton.BORDE, alto = 44.dp, tamanoTexto = 15.sp, onClick = onCambiarImagen)
    }

    Etiqueta("Posición")
    // In full-screen mode the position grid and size slider are hidden. Opacity and start
    // visibility still apply.
    val fullscreen = capa.posicion == PosicionCapa.PANTALLA_COMPLETA
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Pantalla completa (marco)", color = C.texto, fontSize = 15.sp,
            modifier = Modifier.weight(1f))
        Interruptor(fullscreen) { cambiarPantallaCompleta(onCambio, capa, it) }
    }
    if (!fullscreen) {
        // Two rows of three cells. The null top-left cell stands for the scoreboard ("Marcador"),
        // so it has a border and no click handler, and it can never be selected.
        val celdas = listOf(
            listOf(null, PosicionCapa.ARRIBA_CENTRO, PosicionCapa.ARRIBA_DERECHA),
            listOf(PosicionCapa.ABAJO_IZQUIERDA, PosicionCapa.ABAJO_CENTRO, PosicionCapa.ABAJO_DERECHA),
        )
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF0E1116)).padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            celdas.forEachIndexed { i, fila ->
                // Separación entre la fila de arriba y la de abajo.
                if (i == 1) Box(Modifier.height(24.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    fila.forEach { p ->
                        val sel = p == capa.posicion
                        Box(
                            Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(6.dp))
                                .background(
                                    if (sel) C.acento
                                    else if (p == null) Color.Transparent
                                    else C.sup2,
                                )
                                .then(
                                    if (p == null) Modifier.border(1.dp, C.borde,
                                        RoundedCornerShape(6.dp))
                                    else Modifier.clickable { cambiarPosicion(onCambio, capa, p) },
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(p?.texto ?: "Marcador",
                                color = if (sel) C.acentoTxt
                                        else if (p == null) C.texto3 else C.texto2,
                                fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }

        Etiqueta("Tamaño (ancho en el video)")
        // Width is limited to 1..50. The label still shows the value with a percent sign.
        Deslizador(capa.escala, 1..50) { cambiarEscala(onCambio, capa, it) }
    }

    Etiqueta("Opacidad")
    Deslizador(capa.opacidad, 0..100) { cambiarOpacidad(onCambio, capa, it) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Visible al iniciar la transmisión", color = C.texto, fontSize = 15.sp,
            modifier = Modifier.weight(1f))
        Interruptor(capa.visibleAlIniciar) { cambiarVisibleAlIniciar(onCambio, capa, it) }
    }

    Boton("Eliminar capa", Modifier.fillMaxWidth(), TipoBoton.PELIGRO, onClick = onEliminar)
}

@Composable
private fun Deslizador(valor: Int, rango: IntRange, alCambiar: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.weight(1f)) {
            // The slider has no steps, and toInt() truncates. For example, dragging to 12.9
            // reports 12, so the top of the range is reached only at the very end.
            Slider(valor.toFloat(), { alCambiar(it.toInt()) },
                valueRange = rango.first.toFloat()..rango.last.toFloat())
        }
        // The 46dp width fits the widest label, "100%", on one line.
        Text("$valor%", color = C.texto2, fontSize = 14.sp,
            fontFamily = FontFamily.Monospace, modifier = Modifier.width(46.dp), maxLines = 1)
    }
}
