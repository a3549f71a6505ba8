/*
 * Edits the match setup in local Compose state seeded from Sesion and copies it back to Sesion
 * only when the user opens the design screen or presses Transmitir. Validation through
 * validarConfiguracion stays hidden until the first Transmitir press. After that it is recomputed
 * on every recomposition. Going live needs a result without errors. It then stores the session,
 * hands the key or null to ClaveSegura.guardar depending on recordar, and calls alTransmitir. The
 * logo picker is launched from either team card, and its result is written to the team whose index
 * logoDe held at launch.
 */
package cl.ixletra.voleylive.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.ixletra.voleylive.Sesion
import cl.ixletra.voleylive.diseno.Imagenes
import cl.ixletra.voleylive.diseno.RepositorioPerfiles
import cl.ixletra.voleylive.modelo.Equipo
import cl.ixletra.voleylive.modelo.PALETA_EQUIPOS
import cl.ixletra.voleylive.modelo.abreviaturaSugerida
import cl.ixletra.voleylive.modelo.validarConfiguracion
import cl.ixletra.voleylive.stream.Calidad
import cl.ixletra.voleylive.util.ClaveSegura
import cl.ixletra.voleylive.util.Imagen

/**
 * Configuración del partido antes de salir en vivo: equipos, sets, calidad, clave de YouTube y
 * diseño. Parte de lo que hay en [Sesion]; la clave, si no está en memoria, de [ClaveSegura].
 */
@Composable
fun PantallaConfiguracion(alSalir: () -> Unit, alDisenar: () -> Unit, alTransmitir: () -> Unit) {
    val ctx = LocalContext.current
    var equipos by remember { mutableStateOf(Sesion.equipos) }
    var mejorDe by remember { mutableIntStateOf(Sesion.mejorDe) }
    var calidad by remember { mutableStateOf(Sesion.calidad) }
    // Sesion wins when it already holds a key. Only an empty one falls back to ClaveSegura, and a
    // null from there becomes an empty string, so clave is never null.
    var clave by remember { mutableStateOf(Sesion.clave.ifEmpty { ClaveSegura.leer(ctx) ?: "" }) }
    var recordar by remember { mutableStateOf(Sesion.recordar) }
    // Looked up once while this screen stays composed, so a later change to Sesion.perfilId is not
    // reflected until it is composed anew.
    val perfil = remember { RepositorioPerfiles(ctx).buscar(Sesion.perfilId) }
    // Errors show only after the first try to go live, then follow each edit.
    var intentado by remember { mutableStateOf(false) }
    // While null, every errores?.… below renders nothing, so no field shows an error before the
    // first attempt.
    val errores = if (intentado) validarConfiguracion(equipos, clave) else null

    // Writes into a fresh copy of the list, so the state receives a new object and recomposes. The
    // cards below read indices 0 and 1, so equipos needs at least two entries.
    fun cambiar(i: Int, eq: Equipo) { equipos = equipos.toMutableList().also { it[i] = eq } }
    // Also before "Diseño", so the edits are there on coming back.
    fun guardarEnSesion() {
        // Trimming happens only here, so the text fields keep exactly what was typed. For example,
        // " Leones " stays in the field, but Sesion gets "Leones".
        Sesion.equipos = equipos.map { it.copy(nombre = it.nombre.trim(), abrev = it.abrev.trim()) }
        Sesion.mejorDe = mejorDe; Sesion.calidad = calidad
        // The trimmed Sesion.clave, not the raw field, is what ClaveSegura.guardar later receives.
        Sesion.clave = clave.trim(); Sesion.recordar = recordar
    }

    // The launcher callback gets only the uri, so the target team index is set here by the logo's
    // click handler just before launching.
    var logoDe by remember { mutableIntStateOf(0) }
    // A cancelled pick gives a null uri and a failed decode a null bitmap, and either way the team
    // is left unchanged. Otherwise the bitmap is saved as PNG under "logos", and what guardarPng
    // returns becomes the team's logo.
    val selectorLogo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val bmp = if (uri != null) Imagen.decodificar(ctx, uri, 512) else null
        if (bmp != null) cambiar(logoDe, equipos[logoDe].copy(logo = Imagen.guardarPng(ctx, bmp, "logos")))
    }

    Column(Modifier.fillMaxSize()) {
        BarraSuperior("Nueva transmisión", alVolver = alSalir) {
            Boton("Diseño", detalle = perfil.nombre, alto = 44.dp, tamanoTexto = 15.sp) {
                guardarEnSesion(); alDisenar()
            }
            Boton("Transmitir", tipo = TipoBoton.VIVO, alto = 44.dp, tamanoTexto = 15.sp) {
                intentado = true
                // Validation runs again here instead of reading errores, because errores was
                // computed while intentado was still false and is null on the first press.
                if (!validarConfiguracion(equipos, clave).hayErrores) {
                    guardarEnSesion()
                    // With recordar off, null is passed instead of the key.
                    ClaveSegura.guardar(ctx, if (recordar) Sesion.clave else null)
                    alTransmitir()
                }
            }
        }
        // The summary sits outside the scrolling column, so it stays visible however far the
        // fields are scrolled.
        errores?.resumen()?.let { Ayuda(it, error = true, modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp)) }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The index decides the label, the placeholder, which team cambiar updates and
                // whether the shared color error appears.
                for (i in 0..1) {
                    val eq = equipos[i]
                    Tarjeta(Modifier.weight(1f)) {
                        Etiqueta(if (i == 0) "LOCAL" else "VISITANTE")
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                LogoEquipo(eq.iniciales, eq.color, Imagenes.cargar(eq.logo), 52.dp,
                                    Modifier.padding(top = 23.dp).clickable {
                                        logoDe = i
                                        selectorLogo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                                    })
                                // The logo is optional: "Quitar" goes back to the initials.
                                if (eq.logo != null) Text("Quitar", color = C.texto2, fontSize = 13.sp,
                                    modifier = Modifier.padding(top = 4.dp).clickable { cambiar(i, eq.copy(logo = null)) })
                            }
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                CampoTexto(eq.nombre, { n ->
                                    // The abbreviation follows the name until the user writes their own.
                                    val sigue = eq.abrev.isEmpty() || eq.abrev == abreviaturaSugerida(eq.nombre)
                                    // An empty abbreviation also counts as following the name. For
                                    // example, with abrev empty or equal to the suggestion for
                                    // "Leones", typing "Leones Azules" replaces it with the
                                    // suggestion for the new name.
                                    cambiar(i, eq.copy(nombre = n, abrev = if (sigue) abreviaturaSugerida(n) else eq.abrev))
                                }, etiqueta = "Nombre", placeholder = if (i == 0) "Equipo local" else "Equipo visitante",
                                    teclado = KeyboardOptions(capitalization = KeyboardCapitalization.Words))
                                errores?.nombre?.get(i)?.let { Ayuda(it, error = true) }
                            }
                            Column(Modifier.width(92.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                // Input is uppercased and cut to four characters, so typing or
                                // pasting "abcdef" stores "ABCD".
                                CampoTexto(eq.abrev, { cambiar(i, eq.copy(abrev = it.uppercase().take(4))) },
                                    etiqueta = "Sigla", placeholder = "ABC",
                                    teclado = KeyboardOptions(capitalization = KeyboardCapitalization.Characters))
                                errores?.abrev?.get(i)?.let { Ayuda(it, error = true) }
                            }
                        }
                        Etiqueta("Color")
                        // The palette is laid out in rows of six swatches, with eq.color as the
                        // current selection.
                        for (fila in PALETA_EQUIPOS.chunked(6)) Muestras(fila, eq.color) { cambiar(i, eq.copy(color = it)) }
                        // errores.color is a single value, not one per team, so it is shown once,
                        // under the second card.
                        if (i == 1) errores?.color?.let { Ayuda(it, error = true) }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Tarjeta(Modifier.weight(1f)) {
                    Etiqueta("PARTIDO")
                    // Only 3 and 5 can be chosen. Segment 0 maps to 3 and any other segment to 5,
                    // so a stored mejorDe other than 3 shows as "Al mejor de 5".
                    Segmentado(listOf("Al mejor de 3", "Al mejor de 5"), if (mejorDe == 3) 0 else 1) {
                        mejorDe = if (it == 0) 3 else 5
                    }
                    Etiqueta("Calidad del video")
                    // The segment index is the enum ordinal, so the options follow the declaration
                    // order of Calidad.
                    Segmentado(Calidad.entries.map { it.texto }, calidad.ordinal) { calidad = Calidad.entries[it] }
                    Ayuda("720p pide menos señal; 1080p se ve mejor con buena conexión.")
                }
                Tarjeta(Modifier.weight(1f)) {
                    // The field keeps the raw text. Trimming happens only in guardarEnSesion.
                    CampoTexto(clave, { clave = it }, etiqueta = "CLAVE DE TRANSMISIÓN (YOUTUBE)",
                        placeholder = "xxxx-xxxx-xxxx-xxxx",
                        teclado = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password))
                    errores?.clave?.let { Ayuda(it, error = true) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Recordar la clave en este teléfono", color = C.texto, fontSize = 15.sp,
                            modifier = Modifier.weight(1f))
                        Interruptor(recordar) { recordar = it }
                    }
                    Ayuda("YouTube Studio → Emitir en directo → Clave de transmisión. Se guarda cifrada.")
                }
            }
        }
    }
}
