/*
 * Draws one profile card in a lazy grid, taking the profile at index i from items. Tapping the
 * card runs AlSeleccionarPerfil, which writes the profile id into enUso and the session. Because
 * the border and subtitle read enUso.value, each card's highlight follows that state. The preview
 * is drawn once per profile value over the shared fondo bitmap. The Editar button hands the
 * profile to alEditar through EditarPerfil.
 */
package cl.ixletra.voleylive.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.ixletra.voleylive.diseno.Lienzo
import cl.ixletra.voleylive.diseno.Perfil

/** Tarjeta de un perfil en la grilla: vista previa, nombre, resumen y botón de edición. */
internal class ItemPerfilGrilla(
    private val items: List<Perfil>,
    private val fondo: Bitmap,
    private val enUso: MutableState<String>,
    private val alEditar: (Perfil) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // i must be a valid index into items, or the lookup throws.
        val perfil = items[i]
        // Cached by the whole profile, so an edited profile that keeps its id is drawn again.
        val preview = remember(perfil) {
            // The 640×360 size is 16:9, matching the Image aspect ratio, so the preview fills the
            // card width without distortion. Only the ids of layers with visibleAlIniciar set are
            // passed.
            Lienzo.bitmap(
                640,
                360,
                perfil,
                perfil.capas.filter { it.visibleAlIniciar }.map { it.id }.toSet(),
                datosEjemplo(),
                fondo,
            )
        }
        // Clipping comes before the background so the fill follows the rounded corners. The click
        // handler is remembered by perfil alone, so a different enUso state passed in later is not
        // picked up until the profile changes.
        Column(
            Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(C.sup1)
                .border(
                    2.dp,
                    if (perfil.id == enUso.value) C.acento else C.linea,
                    RoundedCornerShape(14.dp),
                )
                .clickable(onClick = remember(perfil) { AlSeleccionarPerfil(perfil, enUso) }),
        ) {
            Image(
                preview.asImageBitmap(),
                null,
                Modifier.fillMaxWidth().aspectRatio(16f / 9f),
            )
            Row(
                Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column the width left after the button, and maxLines
                // keeps each text to one line.
                Column(Modifier.weight(1f)) {
                    Text(
                        perfil.nombre,
                        color = C.texto,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    // For template "Rally" with 3 layers in use, this reads "Rally · 3 capas · en
                    // uso". With no layers it reads "Rally · sin capas". With one layer it still
                    // says "1 capas".
                    Text(
                        perfil.plantilla.nombre + " · " + (if (perfil.capas.isEmpty()) {
                            "sin capas"
                        } else {
                            "${perfil.capas.size} capas"
                        }) + (if (perfil.id == enUso.value) " · en uso" else ""),
                        color = if (perfil.id == enUso.value) C.acento else C.texto3,
                        fontSize = 13.sp,
                        maxLines = 1,
                    )
                }
                // Default profiles get no edit button, so this card never hands them to alEditar.
                if (!perfil.esPredeterminado) {
                    Boton(
                        "Editar",
                        onClick = remember(alEditar, perfil) { EditarPerfil(alEditar, perfil) },
                        alto = 44.dp,
                        tamanoTexto = 15.sp,
                    )
                }
            }
        }
    }
}
