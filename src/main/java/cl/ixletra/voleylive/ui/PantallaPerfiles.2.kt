package cl.ixletra.voleylive.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.ixletra.voleylive.diseno.Capa
import cl.ixletra.voleylive.diseno.Imagenes
import cl.ixletra.voleylive.diseno.Lienzo
import cl.ixletra.voleylive.diseno.Perfil
import cl.ixletra.voleylive.diseno.PosicionCapa
import cl.ixletra.voleylive.diseno.RepositorioPerfiles
import cl.ixletra.voleylive.marcador.Plantilla
import cl.ixletra.voleylive.util.Imagen
import kotlin.math.abs

// Colores ofrecidos en los selectores de acento y de texto.

private val ACENTOS = listOf(
    0xFFFACC15.toInt(), 0xFF38BDF8.toInt(), 0xFF34D399.toInt(), 0xFFFB923C.toInt(),
    0xFFA78BFA.toInt(), 0xFFF472B6.toInt(), 0xFFFFFFFF.toInt(), 0xFF0F172A.toInt(),
)
private val TEXTOS = listOf(
    0xFFFFFFFF.toInt(), 0xFFFACC15.toInt(), 0xFF7DD3FC.toInt(), 0xFF86EFAC.toInt(),
    0xFFE5E7EB.toInt(), 0xFF000000.toInt(),
)

// ---- Pantalla principal: editor de un perfil ----

@Composable
fun PantallaEditor(original: Perfil, alVolver: () -> Unit) {
    val contexto = LocalContext.current
    val repo = remember { RepositorioPerfiles(contexto) }

    // Edits live only in this state, taken from original on first composition. They reach the
    // repository only through "Guardar y cerrar"; leaving with the back action discards them.
    var perfil by remember { mutableStateOf(original) }
    var pestana by remember { mutableStateOf(0) } // 0 = marcador, 1 = capas
    var capaEditadaId by remember { mutableStateOf<String?>(null) }
    var confirmarBorrado by remember { mutableStateOf(false) }

    // Reemplaza la capa con ese id por el resultado de la transformación.
    fun capa(id: String, cambio: (Capa) -> Capa) {
        // Only the layer with a matching id is transformed; the others are kept as they are, in
        // the same order. An unknown id leaves the profile unchanged.
        perfil = perfil.copy(capas = perfil.capas.map { if (it.id == id) cambio(it) else it })
    }

    // Vista previa en vivo a 960x540.
    val cancha = cancha()
    // The preview is redrawn only when perfil changes. It shows only the layers with
    // visibleAlIniciar set, so hidden-at-start layers never appear here.
    val vista = remember(perfil) {
        Lienzo.bitmap(960, 540, perfil, perfil.capas.filter { it.visibleAlIniciar }.map { it.id }.toSet(), datosEjemplo(), cancha)
    }

    val selectorFondo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            val bmp = Imagen.decodificar(contexto, uri, 1248)
            if (bmp != null) {
                val ruta = Imagen.guardarPng(contexto, bmp, "capas")
                // Only the stored file path is kept in the profile, not the bitmap.
                perfil = perfil.copy(fondo = ruta)
            }
        }
    }

    var capaPendiente by remember { mutableStateOf<String?>(null) } // null = agregar nueva; con id = resubir
    val selectorCapa = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            val bmp = Imagen.decodificar(contexto, uri, 1920)
            if (bmp != null) {
                val ruta = Imagen.guardarPng(contexto, bmp, "capas")
                // capaPendiente is read when the picker returns, so pedirImagen must set it before
                // launching. null means add a new layer; an id means replace that layer's image.
                val existente = capaPendiente
                if (existente != null) {
                    // If no layer has this id any more, capa() changes nothing and the new file is
                    // not referenced by the profile.
                    capa(existente) { c -> c.copy(archivo = ruta) }
                } else {
                    val nueva = Capa(
                        nombre = "Capa ${perfil.capas.size + 1}",
                        archivo = ruta,
                    )
                    perfil = perfil.copy(capas = perfil.capas + nueva)
                    // Selecting the new layer opens its editor right away in the layers tab.
                    capaEditadaId = nueva.id
                }
            }
        }
    }

    // Abre el selector para una capa nueva (id null) o para cambiar la imagen de una existente.
    fun pedirImagen(id: String?) {
        capaPendiente = id
        selectorCapa.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
        )
    }

    Column(Modifier.fillMaxSize()) {
        BarraSuperior(titulo = "", alVolver = alVolver) {
            TextBoton("Guardar y cerrar", acento = true) {
                repo.guardar(perfil)
                alVolver()
            }
        }

        Row(Modifier.weight(1f)) {
            // Vista previa fija a la izquierda.
            Column(
                Modifier.weight(1f).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Image(
                    bitmap = vista.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                    contentScale = ContentScale.Fit,
                )
                Ayuda("Vista previa en tiempo real · así se verá en el video")

                // Avisar si la capa elegida, a pantalla completa, no es 16:9.
                val capaElegida = perfil.capas.firstOrNull { it.id == capaEditadaId }
                val imagenCapa = if (capaElegida != null) Imagenes.cargar(capaElegida.archivo) else null
                // The warning shows when the ratio is more than 0.02 away from 16:9 (about 1.778).
                // Example: 1920×1080 gives 1.778 and passes; 1280×800 gives 1.6 and warns. A zero
                // height gives an infinite ratio, which also warns.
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
                    for ((i, nombre) in listOf("Marcador", "Capas (${perfil.capas.size})").withIndex()) {
                        val activa = pestana == i
                        Column(
                            Modifier.weight(1f)
                                .clickable {
                                    // Changing tab clears the layer being edited, so the layers
                                    // tab reopens on the list and the 16:9 warning goes away.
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
                            Box(
                                Modifier.fillMaxWidth().height(3.dp)
                                    .background(if (activa) C.acento else Color.Transparent),
                            )
                        }
                    }
                }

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
                        if (perfil.fondo != null) {
                            FilaCapa(
                                "Fondo del marcador",
                                "Se ajusta al marcador",
                                Imagenes.cargar(perfil.fondo),
                                null,
                            ) {
                                Boton("Quitar", tipo = TipoBoton.BORDE, alto = 44.dp, tamanoTexto = 15.sp) {
                                    // Clearing fondo brings back the upload button in place of
                                    // this row.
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
                        Muestras(ACENTOS, perfil.acento) { perfil = perfil.copy(acento = it) }
                        Ayuda("Cabecera del periodo, set point y saque.")
                        Etiqueta("Color de texto")
                        Muestras(TEXTOS, perfil.texto) { perfil = perfil.copy(texto = it) }

                        // The delete button appears only for a profile the repository already
                        // lists. A profile that was never saved has nothing to delete.
                        if (repo.listar().any { it.id == perfil.id }) {
                            Boton("Eliminar perfil", Modifier.fillMaxWidth(), TipoBoton.PELIGRO) {
                                confirmarBorrado = true
                            }
                        }
                    } else {
                        // ---- Pestaña capas ----
                        val capaEnEdicion = perfil.capas.firstOrNull { it.id == capaEditadaId }
                        if (capaEnEdicion != null) {
                            EditarCapa(
                                capa = capaEnEdicion,
                                alVolver = { capaEditadaId = null },
                                alResubirImagen = { pedirImagen(capaEnEdicion.id) },
                                alActualizar = { actualizada ->
                                    capa(actualizada.id) { actualizada }
                                },
                                alEliminar = {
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
                                // The list is shown reversed because a layer later in perfil.capas
                                // appears above earlier ones, as the help text above says.
                                val lista = perfil.capas.reversed()
                                for ((i, capa) in lista.withIndex()) {
                                    val info = capa.posicion.texto +
                                        if (capa.visibleAlIniciar) "" else " · oculta al iniciar"
                                    FilaCapa(
                                        capa.nombre,
                                        info,
                                        Imagenes.cargar(capa.archivo),
                                        {
                                            // Flechas para mover la capa dentro de la lista.
                                            Column {
                                                // ▲ targets i - 1 (higher in the list, drawn above)
                                                // and ▼ targets i + 1. An arrow is disabled at
                                                // either end of the list, so removeAt/add never go
                                                // out of range.
                                                for ((flecha, destino) in listOf("▲" to i - 1, "▼" to i + 1)) {
                                                    val posible = destino in lista.indices
                                                    Text(
                                                        flecha,
                                                        color = if (posible) C.texto else C.texto2,
                                                        modifier = Modifier.clickable(enabled = posible) {
                                                            // Reordering works on the reversed view and then
                                                            // reverses back, so perfil.capas keeps its order
                                                            // with the topmost layer last. Example: capas [A, B,
                                                            // C] is shown as [C, B, A]; ▼ on C (i = 0, destino =
                                                            // 1) gives [B, C, A], which is stored as [A, C, B].
                                                            val orden = lista.toMutableList()
                                                            orden.add(destino, orden.removeAt(i))
                                                            perfil = perfil.copy(capas = orden.reversed())
                                                        },
                                                    )
                                                }
                                            }
                                        },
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

    if (confirmarBorrado) {
        Dialogo(
            titulo = "¿Eliminar el perfil?",
            texto = "Se borrará \"${perfil.nombre}\" con sus capas. No se puede deshacer.",
            alCerrar = { confirmarBorrado = false },
        ) {
            TextBoton("Cancelar") { confirmarBorrado = false }
            Boton("Eliminar", tipo = TipoBoton.PELIGRO) {
                // Deletes by the profile being edited, without saving pending edits first, then
                // leaves the screen.
                repo.eliminar(perfil)
                alVolver()
            }
        }
    }
}
