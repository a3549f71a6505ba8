package cl.ixletra.voleylive.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.ixletra.voleylive.R
import cl.ixletra.voleylive.Sesion
import cl.ixletra.voleylive.diseno.Imagenes
import cl.ixletra.voleylive.diseno.Perfil
import cl.ixletra.voleylive.diseno.RepositorioPerfiles
import cl.ixletra.voleylive.marcador.DatosMarcador
import cl.ixletra.voleylive.marcador.EquipoMarcador
import cl.ixletra.voleylive.voley.EstadoPartido
import cl.ixletra.voleylive.voley.datosMarcador

/** Paleta de acentos y de textos (ARGB). */
private val ACENTOS = listOf(
    0xFFFFC400, 0xFFF77F00, 0xFFE5252A, 0xFF2DC653, 0xFF4CC9F0, 0xFF7B2CBF, 0xFFF5F5F5,
).map { it.toInt() }

/**
 * Hex literals above 0x7FFFFFFF are Long in Kotlin, so toInt keeps the low 32 bits. Opaque colours
 * therefore become negative Ints, which is the form Android colour ints take.
 */
private val TEXTOS = listOf(0xFFFFFFFF, 0xFF0E1116).map { it.toInt() }

/** Datos de prueba para pintar el marcador de ejemplo. */
private fun datosEjemplo(): DatosMarcador {
    // The sample match stands at 18–15 in the third set, with each team having won one set (25–21
    // and 22–25). saque = 0 gives the serve to the first team.
    val estado = EstadoPartido(
        puntos = listOf(18, 15), sets = listOf(1, 1),
        historial = listOf(listOf(25, 21), listOf(22, 25)), saque = 0,
    )
    // Los equipos cargados en “Equipos”.
    val equipos = Sesion.equipos.map {
        // Empty abbreviations or initials fall back to "LOC" and "L". If no teams are loaded, an
        // empty list reaches datosMarcador.
        EquipoMarcador(
            it.abrev.ifEmpty { "LOC" }, it.iniciales.ifEmpty { "L" }, it.color, Imagenes.cargar(it.logo),
        )
    }
    return datosMarcador(estado, equipos)
}

/** Imagen de cancha de prueba para previsualizar el marcador sobre cancha,
 *  submuestreada a la mitad. */
@Composable
private fun cancha(): Bitmap {
    val ctx = LocalContext.current
    // inSampleSize = 2 halves both sides, so a 1920×1080 image decodes as 960×540, a quarter of
    // the pixels. With no remember key, it is decoded only once while this screen stays composed.
    return remember { BitmapFactory.decodeResource(ctx.resources, R.drawable.cancha_prueba, BitmapFactory.Options().apply { inSampleSize = 2 }) }
}

/** Galería de perfiles, cada uno con una vista previa. Tocar una miniatura la hace
 *  activa; el lápiz abre el editor. Incluye un botón para crear un perfil nuevo. */
@Composable
fun PantallaPerfiles(
    alVolver: () -> Unit,
    /** Abre el editor: perfil=null → copiar el activo; con id → editar ese. */
    alEditar: (Perfil?) -> Unit,
) {
    val ctx = LocalContext.current
    val repo = remember { RepositorioPerfiles(ctx) }
    // The list is read once when the screen is composed, so repository changes made meanwhile
    // don't show until the screen is composed again.
    val perfiles = remember { repo.listar() }
    // This is local state seeded from Sesion. Updating it on tap is what redraws the borders,
    // because Sesion itself isn't observed here.
    var activoId by remember { mutableStateOf(Sesion.perfilId) }
    val cancha = cancha()                              // cancha de prueba

    Column(Modifier.fillMaxSize()) {
        BarraSuperior("Perfiles de diseño", alVolver)
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.weight(1f).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Keying by id ties each tile's remembered sample to its profile. Ids must be unique,
            // because a lazy grid throws on a repeated key.
            items(perfiles, key = { it.id }) { p ->
                val ejemplo = remember { datosEjemplo() }          // marcador de muestra
                val activo = p.id == activoId
                Column(
                    Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.Black)
                        .border(
                            if (activo) 4.dp else 2.dp,
                            if (activo) C.accent else C.borde,
                            RoundedCornerShape(14.dp),
                        )
                        .clickable {
                            // Sesion is switched first, then the choice is stored in the
                            // repository, and last the local state is updated to trigger the
                            // redraw.
                            Sesion.perfilActivo(ctx, p)
                            repo.fijarActivo(p.id)
                            activoId = p.id
                        },
                ) {
                    // This is a 16:9 frame. Children of a Box draw in order, so the preview paints
                    // over the cropped court.
                    Box(
                        Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                            .clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        cancha?.let {
                            Image(it.asImageBitmap(), null,
                                contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                        }
                        PreviewPerfil(p, ejemplo, MedidasMarcador.PREVIEW_ANCHO_DP.dp)
                    }
                    Row(
                        Modifier.fillMaxWidth().padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(p.nombre, fontWeight = FontWeight.Bold, color = Color.White,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            if (p.builtin) Text("viene con la app", color = C.texto2,
                                fontSize = 10.sp)
                        }
                        // Siempre hay lápiz: en el perfil activo abre el editor sin perfil
                        // (copiar el activo); en los demás, con ese perfil.
                        if (activo) {
                            Text("✏", color = C.warning2, fontSize = 24.sp,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable { alEditar(null) }
                                    .padding(horizontal = 12.dp, vertical = 6.dp))
                        } else {
                            Text("✏", color = C.accent, fontSize = 24.sp,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable { alEditar(p) }
                                    .padding(horizontal = 12.dp, vertical = 6.dp))
                        }
                    }
                }
            }
            // Botón para crear un perfil nuevo.
            item {
                // The minimum height keeps this tile from shrinking to its two lines of text.
                // Tapping it passes a fresh Perfil rather than null, so the editor starts a new
                // profile instead of copying the active one.
                Column(
                    Modifier
                        .heightIn(min = 200.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .border(2.dp, C.borde, RoundedCornerShape(14.dp))
                        .clickable { alEditar(Perfil(nombre = "Nuevo perfil")) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text("+", color = C.texto2, fontSize = 36.sp)
                    Text("Nuevo perfil", color = C.texto2, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
