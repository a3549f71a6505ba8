/*
 * Builds two Compose screens: a three-column gallery of design profiles and an editor for a single
 * profile. The editor keeps a working copy of the profile in one MutableState. Every control
 * replaces that copy with a modified Perfil. A 960x540 preview is redrawn from the copy using
 * sample score data and a bundled court image. The top bar, the layer arrows and the delete dialog
 * are separate functions that receive the same MutableState, so they all edit that one copy. The
 * repository is written only by Guardar, which saves the profile, and by the delete confirmation,
 * which removes it.
 */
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
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily

import cl.ixletra.voleylive.R
import cl.ixletra.voleylive.Sesion
import cl.ixletra.voleylive.diseno.Imagenes
import cl.ixletra.voleylive.diseno.Perfil
import cl.ixletra.voleylive.diseno.RepositorioPerfiles
import cl.ixletra.voleylive.marcador.DatosMarcador
import cl.ixletra.voleylive.marcador.EquipoMarcador
import cl.ixletra.voleylive.voley.EstadoPartido
import cl.ixletra.voleylive.voley.datosMarcador
import cl.ixletra.voleylive.diseno.Capa
import cl.ixletra.voleylive.diseno.Lienzo
import cl.ixletra.voleylive.diseno.PosicionCapa
import cl.ixletra.voleylive.marcador.Plantilla
import cl.ixletra.voleylive.util.Imagen
import kotlin.math.abs

/** Paleta de acentos y de textos (ARGB). */
private val ACENTOS = listOf(
    0xFFFFC400, 0xFFF77F00, 0xFFE5252A, 0xFF2DC653, 0xFF4CC9F0, 0xFF7B2CBF, 0xFFF5F5F5,
).map { it.toInt() }

/**
 * Text colours offered by the editor's text-colour swatches. A literal such as 0xFFFFFFFF is above
 * Int.MAX_VALUE, so Kotlin types it as Long, and toInt() keeps its low 32 bits as the ARGB Int.
 */
private val TEXTOS = listOf(0xFFFFFFFF, 0xFF0E1116).map { it.toInt() }

/** Datos de prueba para pintar el marcador de ejemplo. */
internal fun datosEjemplo(): DatosMarcador {
    // A fixed mid-match state: each side has won one set (25-21 and 22-25), the current set stands
    // 18-15, and saque is 0. The preview therefore always has set scores and a running score to
    // draw.
    val estado = EstadoPartido(
        puntos = listOf(18, 15), sets = listOf(1, 1),
        parciales = listOf(listOf(25, 21), listOf(22, 25)), saque = 0,
    )
    // Los equipos cargados en “Equipos”.
    val equipos = Sesion.equipos.map {
        // Blank team fields fall back to "LOC" and "L", so the preview never draws an empty
        // abbreviation or initials, even for teams not yet set up.
        EquipoMarcador(
            it.abrev.ifEmpty { "LOC" }, it.iniciales.ifEmpty { "L" }, it.color, Imagenes.cargar(it.logo),
        )
    }
    // The team list comes straight from Sesion.equipos when this is called, so the preview shows
    // whatever teams the session holds at that moment.
    return datosMarcador(estado, equipos)
}

/** Imagen de cancha de prueba para previsualizar el marcador sobre cancha,
 *  submuestreada a la mitad. */
@Composable
private fun cancha(): Bitmap {
    // The context is captured once, because the decode below is remembered without keys and runs
    // only on first composition.
    val ctx = LocalContext.current
    // inSampleSize = 2 halves each side, so a 1920x1080 resource decodes to 960x540, the size of
    // the editor preview.
    return remember { BitmapFactory.decodeResource(ctx.resources, R.drawable.cancha_prueba, BitmapFactory.Options().apply { inSampleSize = 2 }) }
}

/** Galería de perfiles, cada uno con una vista previa. Tocar una miniatura la hace
 *  activa; el lápiz abre el editor. Incluye un botón para crear un perfil nuevo. */
@Composable
fun PantallaPerfiles(
    alVolver: () -> Unit,
    /** Abre el editor con ese perfil (uno nuevo desde «Nuevo perfil»). */
    alEditar: (Perfil) -> Unit,
) {
    // The repository and the profile list are remembered without keys, so the gallery keeps the
    // list it read on entry until the screen leaves composition.
    val ctx = LocalContext.current
    val repo = remember { RepositorioPerfiles(ctx) }
    val perfiles = remember { repo.listar() }
    // One mutable state for the active id is shared by every grid item, so a change made from any
    // thumbnail reaches all of them.
    val activoId = remember { mutableStateOf(Sesion.perfilId) }
    val cancha = cancha()                              // cancha de prueba

    Column(Modifier.fillMaxSize()) {
        BarraSuperior("Perfiles de diseño", alVolver)
        // Three fixed columns. weight(1f) gives the grid all the height below the top bar.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.weight(1f).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Items are addressed by index. ItemPerfilGrilla returns a lambda, which is called
            // with this grid item scope and the index.
            items(perfiles.size, ClavePerfil({ it.id }, perfiles), contentType = TipoPerfil(ClaveNulaPerfil, perfiles)) { i ->
                ItemPerfilGrilla(perfiles, cancha, activoId, alEditar)(this, i)
            }
            // Botón para crear un perfil nuevo.
            item {
                // The clip comes before the border and clickable, so the outline and the ripple
                // both follow the rounded shape. The tile hands alEditar a fresh Perfil that is
                // not in the repository, so it is stored only if the editor saves it.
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

// Colores ofrecidos en los selectores de acento y de texto.

private val ACENTOS_EDITOR = listOf(
    0xFFFACC15.toInt(), 0xFF38BDF8.toInt(), 0xFF34D399.toInt(), 0xFFFB923C.toInt(),
    0xFFA78BFA.toInt(), 0xFFF472B6.toInt(), 0xFFFFFFFF.toInt(), 0xFF0F172A.toInt(),
)
private val TEXTOS_EDITOR = listOf(
    0xFFFFFFFF.toInt(), 0xFFFACC15.toInt(), 0xFF7DD3FC.toInt(), 0xFF86EFAC.toInt(),
    0xFFE5E7EB.toInt(), 0xFF000000.toInt(),
)

// ---- Pantalla principal: editor de un perfil ----

@Composable
fun PantallaEditor(perfil: Perfil, alVolver: () -> Unit) {
    val contexto = LocalContext.current
    val repo = remember { RepositorioPerfiles(contexto) }

    // Edits live only in this state, taken from perfil on first composition. They reach the
    // repository only through "Guardar"; leaving with the back action discards them.
    val perfilEstado = remember { mutableStateOf(perfil) }
    // perfil shadows the parameter from here on, and every read or write goes through
    // perfilEstado. That state is remembered without a key, so a later argument with a different
    // profile does not replace the copy being edited.
    var perfil by perfilEstado
    var pestana by remember { mutableStateOf(0) } // 0 = marcador, 1 = capas
    // null shows the layer list; an id opens EditarCapa for the layer with that id.
    var capaEditadaId by remember { mutableStateOf<String?>(null) }
    // This is kept as a MutableState object rather than only a delegate, so BotonesEliminar can
    // close the dialog itself.
    val confirmarEstado = remember { mutableStateOf(false) }
    var confirmarBorrado by confirmarEstado

    // Reemplaza la capa con ese id por el resultado de la transformación.
    fun capa(id: String, cambio: (Capa) -> Capa) {
        // Maps over every layer. An id that matches nothing leaves the layers as they were, but
        // perfil is still reassigned with a copy.
        perfil = perfil.copy(capas = perfil.capas.map { if (it.id == id) cambio(it) else it })
    }

    // Vista previa en vivo a 960x540.
    val cancha = cancha()
    // Keyed on perfil, so any edit that yields a Perfil unequal to the previous one redraws the
    // preview. Only layers marked visibleAlIniciar are passed as visible. datosEjemplo runs again
    // on each redraw and reads the current session teams.
    val vista = remember(perfil) {
        Lienzo.bitmap(960, 540, perfil, perfil.capas.filter { it.visibleAlIniciar }.map { it.id }.toSet(), datosEjemplo(), cancha)
    }

    // A null uri means the picker was cancelled, and nothing changes. If decoding fails, the
    // profile also stays unchanged. Otherwise the bitmap is saved as a PNG and its path becomes
    // fondo.
    val selectorFondo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            val bmp = Imagen.decodificar(contexto, uri, 1248)
            if (bmp != null) {
                val ruta = Imagen.guardarPng(contexto, bmp, "capas")
                perfil = perfil.copy(fondo = ruta)
            }
        }
    }

    var capaPendiente by remember { mutableStateOf<String?>(null) } // null = agregar nueva; con id = resubir
    // capaPendiente is read when the result arrives, so pedirImagen must set it before launching
    // the picker. With an id, only that layer's archivo changes. Without one, a layer is appended
    // and opened for editing.
    val selectorCapa = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            val bmp = Imagen.decodificar(contexto, uri, 1920)
            if (bmp != null) {
                val ruta = Imagen.guardarPng(contexto, bmp, "capas")
                val existente = capaPendiente
                if (existente != null) {
                    capa(existente) { c -> c.copy(archivo = ruta) }
                } else {
                    // The name is taken from the current count: with two layers, the new one is
                    // "Capa 3". Names are not checked for uniqueness.
                    val nueva = Capa(
                        nombre = "Capa ${perfil.capas.size + 1}",
                        archivo = ruta,
                    )
                    perfil = perfil.copy(capas = perfil.capas + nueva)
                    capaEditadaId = nueva.id
                }
            }
        }
    }

    // Abre el selector para una capa nueva (id null) o para cambiar la imagen de una existente.
    fun pedirImagen(id: String?) {
        // Set before launch so the result callback knows whether to replace an image or add a
        // layer.
        capaPendiente = id
        selectorCapa.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
        )
    }

    Column(Modifier.fillMaxSize()) {
        // The bar title is empty. Its trailing slot holds the name field and Guardar, which work
        // on perfilEstado directly.
        BarraSuperior(titulo = "", alVolver = alVolver) {
            BarraEditor(repo, alVolver, perfilEstado)
        }

        Row(Modifier.weight(1f)) {
            // Vista previa fija a la izquierda.
            Column(
                Modifier.weight(1f).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The 16:9 box with Fit shows the 960x540 preview at full width without
                // distortion.
                Image(
                    bitmap = vista.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                    contentScale = ContentScale.Fit,
                )
                Ayuda("Vista previa en tiempo real · así se verá en el video")

                // Avisar si la capa elegida, a pantalla completa, no es 16:9.
                val capaElegida = perfil.capas.firstOrNull { it.id == capaEditadaId }
                // Only the layer open in EditarCapa is checked, so the warning appears only on its
                // edit view.
                val imagenCapa = if (capaElegida != null) Imagenes.cargar(capaElegida.archivo) else null
                // Float division compares the layer's ratio with 16/9 ≈ 1.778, with a tolerance of
                // 0.02. For 1920x1080 the ratio is 1.778, so there is no warning. For 1920x1200 it
                // is 1.6, so the warning shows.
                if (capaElegida?.posicion == PosicionCapa.PANTALLA_COMPLETA &&
                    imagenCapa != null && abs(imagenCapa.width / imagenCapa.height.toFloat() - 16f / 9f) > 0.02f
                ) {
                    Aviso(
                        "La imagen no es 16:9",
                        "Se recortará para cubrir la pantalla. Recomendado: PNG 1920×1080.",
                    )
                }
            }

            // Panel de edición a la derecha.
            Column(Modifier.width(363.dp).fillMaxHeight().background(C.sup1)) {
                // Pestañas.
                Row(Modifier.fillMaxWidth()) {
                    // The index doubles as the pestana value: 0 is Marcador and 1 is Capas. The
                    // second label carries the count, for example "Capas (3)".
                    for ((i, nombre) in listOf("Marcador", "Capas (${perfil.capas.size})").withIndex()) {
                        val activa = pestana == i
                        Column(
                            Modifier.weight(1f)
                                .clickable {
                                    // Clearing the edited layer means the Capas tab always reopens
                                    // on the list, and it hides the 16:9 warning after a tab
                                    // change.
                                    pestana = i
                                    capaEditadaId = null
                                },
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Box(Modifier.height(49.dp), contentAlignment = Alignment.Center) {
                                Text(
                                    nombre,
                                    color = if (activa) C.texto else C.texto2,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                            // The 3dp strip under the label marks the active tab with the accent
                            // colour.
                            Box(
                                Modifier.fillMaxWidth().height(3.dp)
                                    .background(if (activa) C.acento else Color.Transparent),
                            )
                        }
                    }
                }

                // Only the right-hand panel scrolls; the preview on the left stays fixed.
                Column(
                    Modifier.weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    if (pestana == 0) {
                        // ---- Pestaña marcador ----
                        Etiqueta("Plantilla")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // One equal-width box per Plantilla entry. The one equal to
                            // perfil.plantilla gets the accent border.
                            for (p in Plantilla.entries) {
                                val sel = perfil.plantilla == p
                                Box(
                                    modifier = Modifier.weight(1f).height(56.dp)
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(C.sup2)
                                        .border(
                                            3.dp,
                                            if (sel) C.acento else Color.Transparent,
                                            RoundedCornerShape(10.dp),
                                        )
                                        .clickable { perfil = perfil.copy(plantilla = p) },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        p.nombre,
                                        color = if (sel) C.texto else C.texto2,
                                        fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                        }

                        Etiqueta("Fondo personalizado")
                        // Quitar sets fondo to null, which brings back the upload button on the
                        // next composition.
                        if (perfil.fondo != null) {
                            FilaCapa(
                                "Fondo del marcador",
                                "Se ajusta al marcador",
                                Imagenes.cargar(perfil.fondo),
                            ) {
                                Boton("Quitar", tipo = TipoBoton.BORDE, alto = 44.dp, tamanoTexto = 15.sp) {
                                    perfil = perfil.copy(fondo = null)
                                }
                            }
                        } else {
                            Boton("Subir imagen de fondo", Modifier.fillMaxWidth(), TipoBoton.BORDE) {
                                selectorFondo.launch(
                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                                )
                            }
                            Ayuda("PNG o JPG. Recomendado 414×195 px (Clásico/Claro) o 624×66 px (Franja). Los textos se dibujan encima.")
                        }

                        Etiqueta("Color de acento")
                        // Each swatch tap writes the picked Int into perfil, which also triggers
                        // the preview redraw.
                        Muestras(ACENTOS, perfil.acento) { perfil = perfil.copy(acento = it) }
                        Ayuda("Cabecera del periodo, set point y saque.")
                        Etiqueta("Color de texto")
                        Muestras(TEXTOS, perfil.texto) { perfil = perfil.copy(texto = it) }

                        // The repository is read on every recomposition of this tab. The delete
                        // button shows only when a stored profile has this id, so a new, unsaved
                        // profile offers no delete.
                        if (repo.listar().any { it.id == perfil.id }) {
                            Boton("Eliminar perfil", Modifier.fillMaxWidth(), TipoBoton.PELIGRO) {
                                confirmarBorrado = true
                            }
                        }
                    } else {
                        // ---- Pestaña capas ----
                        val capaEnEdicion = perfil.capas.firstOrNull { it.id == capaEditadaId }
                        // If capaEditadaId names a layer that no longer exists, this falls back to
                        // the list.
                        if (capaEnEdicion != null) {
                            // onCambio replaces the layer with the matching id. onEliminar removes
                            // it by id and returns to the list, so there is no stale edit view.
                            EditarCapa(
                                capa = capaEnEdicion,
                                onVolver = { capaEditadaId = null },
                                onCambiarImagen = { pedirImagen(capaEnEdicion.id) },
                                onCambio = { actualizada ->
                                    capa(actualizada.id) { actualizada }
                                },
                                onEliminar = {
                                    perfil = perfil.copy(capas = perfil.capas.filter { it.id != capaEnEdicion.id })
                                    capaEditadaId = null
                                },
                            )
                        } else {
                            if (perfil.capas.isEmpty()) {
                                Column(
                                    Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 30.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Text("Sin capas todavía", color = C.texto, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                                    Text(
                                        "Agrega logo del torneo, sponsors, un marco o un banner inferior (PNG con transparencia).",
                                        color = C.texto2,
                                    )
                                }
                                Boton("+ Agregar capa", Modifier.fillMaxWidth(), TipoBoton.PRIMARIO) {
                                    pedirImagen(null)
                                }
                            } else {
                                Ayuda("Arriba en la lista = encima en el video. El marcador siempre queda sobre todas.")
                                // The list is reversed so the last layer in capas, which the help
                                // text places on top, is shown first. For capas [A, B, C] the rows
                                // read C, B, A.
                                val lista = perfil.capas.reversed()
                                for ((i, capa) in lista.withIndex()) {
                                    // For example, the position label plus " · oculta al iniciar"
                                    // when the layer starts hidden.
                                    val info = capa.posicion.texto +
                                        if (capa.visibleAlIniciar) "" else " · oculta al iniciar"
                                    // The fourth argument fills the arrow slot, and the trailing
                                    // lambda adds the Editar button.
                                    FilaCapa(
                                        capa.nombre,
                                        info,
                                        Imagenes.cargar(capa.archivo),
                                        // Flechas para mover la capa dentro de la lista.
                                        { FlechasCapa(i, capa, lista, perfilEstado) },
                                    ) {
                                        Boton("Editar", alto = 44.dp, tamanoTexto = 14.sp) {
                                            capaEditadaId = capa.id
                                        }
                                    }
                                }
                                Boton("+ Agregar capa", Modifier.fillMaxWidth(), TipoBoton.BORDE) {
                                    pedirImagen(null)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Shown while confirmarBorrado is true. Closing the dialog or pressing Cancelar only clears
    // the flag.
    if (confirmarBorrado) {
        Dialogo(
            titulo = "¿Eliminar el perfil?",
            texto = "Se borrará \"${perfil.nombre}\" con sus capas. No se puede deshacer.",
            alCerrar = { confirmarBorrado = false },
        ) {
            BotonesEliminar(repo, alVolver, confirmarEstado, perfilEstado)
        }
    }
}

/**
 * Reads the value at call time, so click lambdas built during composition see the latest profile,
 * not the one captured when they were created.
 */
private fun perfilDe(state: MutableState<Perfil>) = state.value

private fun entero(state: MutableState<Int>) = state.value

private fun setEntero(state: MutableState<Int>, i: Int) { state.value = i }

private fun leerTexto(state: MutableState<String?>) = state.value

private fun booleano(state: MutableState<Boolean>) = state.value

/**
 * Writing false here closes the delete dialog, because PantallaEditor reads this state through
 * confirmarBorrado.
 */
private fun setBooleano(state: MutableState<Boolean>, z: Boolean) { state.value = z }

/**
 * Replacing the value recomposes every reader of this state, including the preview keyed on the
 * profile.
 */
private fun actualizarPerfil(state: MutableState<Perfil>, perfil: Perfil) { state.value = perfil }

private fun asignarCampo(state: MutableState<String>, s: String) { state.value = s }

private fun asignarTexto(state: MutableState<String?>, s: String?) { state.value = s }

private fun actualizarCapa(state: MutableState<Perfil>, s: String, cambio: (Capa) -> Capa) {
    val perfil = perfilDe(state)
    actualizarPerfil(state, perfil.copy(capas = perfilDe(state).capas.map { capa ->
        if (capa.id == s) cambio(capa) else capa
    }))
}

private fun leerCampo(state: MutableState<String>) = state.value

// Recuerda qué campo pidió la imagen y abre el selector de imágenes.
private fun pedirImagen(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    state: MutableState<String>,
    s: String,
) {
    asignarCampo(state, s)
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

/**
 * The RowScope receiver lets weight(1f) give the name field all the width not taken by Guardar.
 */
@Composable
private fun RowScope.BarraEditor(
    perfiles: RepositorioPerfiles,
    alVolver: () -> Unit,
    state: MutableState<Perfil>,
) {
    Box(Modifier.weight(1f)) {
        // take(40) cuts any typed or pasted name to 40 characters; 45 characters keep the first
        // 40.
        CampoTexto(
            perfilDe(state).nombre,
            { actualizarPerfil(state, perfilDe(state).copy(nombre = it.take(40))) },
            placeholder = "Nombre del perfil",
        )
    }
    // Enabled only while the name has a non-whitespace character, so "   " disables saving.
    Boton(
        "Guardar",
        tipo = TipoBoton.PRIMARIO,
        habilitado = perfilDe(state).nombre.isNotBlank(),
        alto = 44.dp,
        tamanoTexto = 15.sp,
        onClick = { guardarPerfil(perfiles, alVolver, state) },
    )
}

/**
 * The name is trimmed only in the saved copy ("  Final  " is stored as "Final"). Navigation back
 * follows the save, and the session's profile id is left as it is.
 */
private fun guardarPerfil(perfiles: RepositorioPerfiles, alVolver: () -> Unit, state: MutableState<Perfil>) {
    perfiles.guardar(perfilDe(state).copy(nombre = perfilDe(state).nombre.trim()))
    alVolver()
}

private fun elegirPestana(i: Int, pestana: MutableState<Int>, campo: MutableState<String?>) {
    setEntero(pestana, i)
    asignarTexto(campo, null)
}

private fun elegirPlantilla(plantilla: Plantilla, state: MutableState<Perfil>) {
    actualizarPerfil(state, perfilDe(state).copy(plantilla = plantilla))
}

/**
 * i is the row's index in the reversed list. Up is disabled on the first row and down on the last.
 * Because the display is reversed, up uses delta +1. For capas [A, B, C], up on B gives [A, C, B],
 * displayed as B, C, A.
 */
@Composable
private fun FlechasCapa(i: Int, capa: Capa, list: List<Capa>, state: MutableState<Perfil>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Flecha("\u25b2", i > 0) {
            actualizarPerfil(state, perfilDe(state).copy(capas = mover(perfilDe(state).capas, capa.id, 1)))
        }
        Flecha("\u25bc", i < list.size - 1) {
            actualizarPerfil(state, perfilDe(state).copy(capas = mover(perfilDe(state).capas, capa.id, -1)))
        }
    }
}

/**
 * Both buttons take weight(1f), so they split the dialog row equally.
 */
@Composable
private fun RowScope.BotonesEliminar(
    perfiles: RepositorioPerfiles,
    alVolver: () -> Unit,
    dialogo: MutableState<Boolean>,
    state: MutableState<Perfil>,
) {
    Boton(
        "Cancelar",
        Modifier.weight(1f),
        TipoBoton.BORDE,
        onClick = { setBooleano(dialogo, false) },
    )
    Boton(
        "Eliminar",
        Modifier.weight(1f),
        TipoBoton.VIVO,
        onClick = { eliminarPerfil(perfiles, alVolver, state, dialogo) },
    )
}

/**
 * If the deleted profile was the session's active one, the session falls back to
 * Perfil.ID_PREDETERMINADO so it does not keep the removed id. The dialog is closed before
 * navigating back.
 */
private fun eliminarPerfil(
    perfiles: RepositorioPerfiles,
    alVolver: () -> Unit,
    state: MutableState<Perfil>,
    dialogo: MutableState<Boolean>,
) {
    perfiles.eliminar(perfilDe(state).id)
    if (Sesion.perfilId == perfilDe(state).id) Sesion.perfilId = Perfil.ID_PREDETERMINADO
    setBooleano(dialogo, false)
    alVolver()
}

// Intercambia la capa indicada con la que está delta posiciones más allá;
// si alguna de las dos queda fuera de rango, devuelve la lista sin cambios.
fun mover(capas: List<Capa>, id: String, delta: Int): List<Capa> {
    // Example: for [A, B, C], moving B by -1 gives i=1 and j=0, so the result is [B, A, C]. Moving
    // C by +1 gives j=3, which is not below the size 3, so the list comes back unchanged. An
    // unknown id gives i=-1 and also returns the list unchanged.
    val i = capas.indexOfFirst { it.id == id }
    val j = i + delta
    if (i < 0 || j < 0 || j >= capas.size) return capas
    // The swap works on a copy, so the caller's list is never modified. The same instance is
    // returned only when nothing moved.
    val lista = capas.toMutableList()
    val capa = lista[i]
    lista[i] = lista[j]
    lista[j] = capa
    return lista
}

// ─── Flecha ───────────────────────────────────────────────────────────────────

// Botón de flecha; deshabilitado, el texto se muestra en gris.
@Composable
private fun Flecha(text: String, habilitado: Boolean, onClick: () -> Unit) {
    // Clip comes before background and clickable, so both the fill and the press ripple keep the
    // rounded corners. When habilitado is false, taps are ignored.
    Box(
        modifier = Modifier
            .size(36.dp, 28.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(C.sup1)
            .clickable(enabled = habilitado, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Disabled arrows draw their glyph in a fixed grey instead of the normal text colour.
        Text(text, color = if (habilitado) C.texto else Color(0xFF4A5260), fontSize = 14.sp)
    }
}

/**
 * Emits its controls directly into the caller's scrolling Column, so the parent's 14dp spacing
 * separates them. The function keeps no state of its own. Every control builds a changed copy of
 * capa and passes it to onCambio, and the new values come back through the capa parameter on
 * recomposition.
 */
@Composable
private fun EditarCapa(
    capa: Capa, onVolver: () -> Unit, onCambiarImagen: () -> Unit,
    onCambio: (Capa) -> Unit, onEliminar: () -> Unit,
) {
    val bmp = Imagenes.cargar(capa.archivo)

    Row(Modifier, Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
        BotonIcono("←", "Volver a la lista", onVolver)
        Box(Modifier.weight(1f)) {
            CampoTexto(capa.nombre, { cambiarNombre(onCambio, capa, it) })
        }
    }

    // Shows the decoded size, such as "1920×1080 px", or "No se pudo leer" when the image cannot
    // be loaded.
    FilaCapa("Imagen", bmp?.let { "${it.width}×${it.height} px" } ?: "No se pudo leer", bmp) {
        Boton("Cambiar", tipo = TipoBoton.BORDE, alto = 44.dp, tamanoTexto = 15.sp, onClick = onCambiarImagen)
    }

    Etiqueta("Posición")
    val fullscreen = capa.posicion == PosicionCapa.PANTALLA_COMPLETA
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Pantalla completa (marco)", color = C.texto, fontSize = 15.sp,
            modifier = Modifier.weight(1f))
        // Turning this off sends the layer to ABAJO_DERECHA, and the position grid below appears.
        Interruptor(fullscreen) { cambiarPantallaCompleta(onCambio, capa, it) }
    }
    if (!fullscreen) {
        // Two rows of three cells. The null cell stands for the scoreboard's corner, so no layer
        // can be placed there from this grid.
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
                        // Only cells with a position are clickable. The null cell is drawn
                        // transparent with a border and labelled "Marcador". The selected cell is
                        // the one equal to the layer's posicion.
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
        // Scale and opacity both use the percentage slider row, so scale also shows a % sign, from
        // 1 to 50.
        Deslizador(capa.escala, 1..50) { cambiarEscala(onCambio, capa, it) }
    }

    Etiqueta("Opacidad")
    // Opacity covers the full 0–100 range, and it applies in both full-screen and positioned
    // modes.
    Deslizador(capa.opacidad, 0..100) { cambiarOpacidad(onCambio, capa, it) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Visible al iniciar la transmisión", color = C.texto, fontSize = 15.sp,
            modifier = Modifier.weight(1f))
        // This flag decides whether the layer appears in the editor preview, and it adds " ·
        // oculta al iniciar" to its row in the list.
        Interruptor(capa.visibleAlIniciar) { cambiarVisibleAlIniciar(onCambio, capa, it) }
    }

    // Removes the layer through onEliminar, which also returns to the list. No confirmation is
    // asked.
    Boton("Eliminar capa", Modifier.fillMaxWidth(), TipoBoton.PELIGRO, onClick = onEliminar)
}

// Cada cambio entrega a onCambio una copia de la capa con ese campo cambiado.
private fun cambiarNombre(onCambio: (Capa) -> Unit, capa: Capa, nombre: String) { onCambio(capa.copy(nombre = nombre)) }

private fun cambiarPantallaCompleta(onCambio: (Capa) -> Unit, capa: Capa, si: Boolean) {
    // Al salir de pantalla completa la capa vuelve a la posición por omisión.
    onCambio(capa.copy(posicion = if (si) PosicionCapa.PANTALLA_COMPLETA else PosicionCapa.ABAJO_DERECHA))
}

private fun cambiarPosicion(onCambio: (Capa) -> Unit, capa: Capa, posicion: PosicionCapa) { onCambio(capa.copy(posicion = posicion)) }

private fun cambiarEscala(onCambio: (Capa) -> Unit, capa: Capa, escala: Int) { onCambio(capa.copy(escala = escala)) }

private fun cambiarOpacidad(onCambio: (Capa) -> Unit, capa: Capa, opacidad: Int) { onCambio(capa.copy(opacidad = opacidad)) }

private fun cambiarVisibleAlIniciar(onCambio: (Capa) -> Unit, capa: Capa, visible: Boolean) { onCambio(capa.copy(visibleAlIniciar = visible)) }

@Composable
private fun DeslizadorSimple(valor: Int, rango: IntRange, alCambiar: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.weight(1f)) {
            Slider(valor.toFloat(), { alCambiar(it.toInt()) },
                valueRange = rango.first.toFloat()..rango.last.toFloat())
        }
        Text("$valor%", color = C.texto2, fontSize = 14.sp,
            fontFamily = FontFamily.Monospace, modifier = Modifier.width(46.dp), maxLines = 1)
    }
}

// Slider row with the current percentage shown beside it.
@Composable
private fun Deslizador(valor: Int, rango: IntRange, alCambiar: (Int) -> Unit) {
Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
// There are no steps, so the thumb moves continuously, and toInt() truncates: 37.9 becomes 37. The
// IntRange ends become the Float range, so 1..50 becomes 1f..50f.
Slider(
value = valor.toFloat(),
onValueChange = { alCambiar(it.toInt()) },
modifier = Modifier.weight(1f),
valueRange = rango.first.toFloat()..rango.last.toFloat(),
colors = SliderDefaults.colors(
thumbColor = Color.White,
activeTrackColor = C.acento,
inactiveTrackColor = C.borde
)
)
// The fixed 52dp width keeps the slider from resizing as the label goes from "5 %" to "100 %".
Text(
"$valor %",
modifier = Modifier.width(52.dp),
color = C.texto,
fontWeight = FontWeight.Bold
)
}
}
