/*
 * Hosts the start screen where the user picks what this phone does: one card launches
 * TransmisorActivity and the other launches ControlActivity. On first composition it runs an
 * update query on the IO dispatcher. If Actualizacion.hayNueva accepts the result, it is kept in
 * Compose state, and that state shows the AvisoVersion dialog over the start screen. Closing the
 * dialog clears the state. Inicio picks a row or column layout from the current orientation and
 * reuses the same title and card lambdas in both.
 */
package cl.ixletra.voleylive

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.ixletra.voleylive.ui.Ayuda
import cl.ixletra.voleylive.ui.Boton
import cl.ixletra.voleylive.ui.C
import cl.ixletra.voleylive.ui.Dialogo
import cl.ixletra.voleylive.ui.TemaVoley
import cl.ixletra.voleylive.ui.TipoBoton
import cl.ixletra.voleylive.ui.condensada
import cl.ixletra.voleylive.util.Actualizacion
import cl.ixletra.voleylive.util.InfoVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TemaVoley {
                // Null means no dialog. Assigning an InfoVersion shows AvisoVersion, and assigning
                // null again hides it.
                var update by remember { mutableStateOf<InfoVersion?>(null) }
                // The Unit key makes the query run once when this enters composition, not on every
                // recomposition. withContext keeps the blocking call off the main thread.
                LaunchedEffect(Unit) {
                    val v = withContext(Dispatchers.IO) { Actualizacion.consultar() }
                    // Only a result that hayNueva accepts is stored. Any other result leaves
                    // update null, so the dialog never appears.
                    if (Actualizacion.hayNueva(v, 1)) update = v
                }

                Inicio(
                    onTransmitir = { startActivity(Intent(this, TransmisorActivity::class.java)) },
                    onControlar = { startActivity(Intent(this, ControlActivity::class.java)) },
                )
                // The dialog stays after opening the download, so a mandatory update keeps
                // covering the start screen. Only onCerrar clears it.
                update?.let { v ->
                    AvisoVersion(
                        version = v,
                        onDescargar = { abrir(v.url) },
                        onCerrar = { update = null },
                    )
                }
            }
        }
    }

    /** Abre la descarga; si no hay navegador, se queda la ventana (no se cae). */
    private fun abrir(url: String): Any =
        try {
            // An ACTION_VIEW intent with no app to handle it throws from startActivity, and that
            // lands in the catch below.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Log.w("Inicio", "No hay navegador para abrir la descarga")
        }
}

/** Aviso de versión nueva con botón de descarga. Si es obligatoria, sin “más tarde”. */
@Composable
private fun AvisoVersion(
    version: InfoVersion,
    onDescargar: () -> Unit,
    onCerrar: () -> Unit,
) {
    // The message starts with the version name. Non-blank notes follow after a blank line, and the
    // mandatory notice comes last. For example, blank notes on a mandatory update give just the
    // name line, a blank line, and the notice.
    val notas = buildString {
        append("Versión ${version.versionName}")
        if (version.notas.isNotBlank()) append("\n\n${version.notas}")
        if (version.obligatoria) append("\n\nEsta actualización es necesaria para seguir usando la app.")
    }
    // For a mandatory update the third argument is null, so Dialogo gets no close callback.
    Dialogo(
        "Nueva versión disponible",
        notas,
        if (version.obligatoria) null else onCerrar,
    ) {
        // Both buttons use weight 1f, so an optional update splits the space equally between them.
        // A mandatory update leaves Descargar as the only weighted child, and it takes all of that
        // space.
        if (!version.obligatoria) {
            Boton("Más tarde", Modifier.weight(1f), TipoBoton.BORDE, onClick = onCerrar)
        }
        Boton("Descargar", Modifier.weight(1f), TipoBoton.PRIMARIO, onClick = onDescargar)
    }
}

/** Inicio: el usuario elige QUÉ hará este teléfono. Adaptativo a la orientación. */
@Composable
private fun Inicio(
    onTransmitir: () -> Unit,
    onControlar: () -> Unit,
) {
    // apaisado is true in landscape. There the cards sit side by side and the title drops to 26sp.
    val apaisado = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Wrapped in a lambda so the landscape and portrait branches emit the same title without
    // duplicating it.
    val titulo: @Composable () -> Unit = {
        Text(
            buildAnnotatedString {
                append("VOLEY ")
                withStyle(SpanStyle(color = C.acento)) { append("LIVE") }
            },
            color = C.texto,
            fontSize = if (apaisado) 26.sp else 30.sp,
            fontFamily = condensada,
            letterSpacing = 1.sp,
        )
    }
    // Emits both cards with the modifier the caller passes in. The weight therefore splits width
    // inside a Row and height inside a Column.
    val tarjetas: @Composable (Modifier) -> Unit = { mod ->
        TarjetaModo(
            modifier = mod,
            icono = "●",
            colorIcono = C.vivo,
            textoIcono = Color.White,
            titulo = "Transmitir",
            descripcion = "Este teléfono graba el partido y lo transmite en vivo a YouTube con el marcador.",
            onClick = onTransmitir,
        )
        TarjetaModo(
            modifier = mod,
            icono = "±1",
            colorIcono = C.acento,
            textoIcono = C.acentoTxt,
            titulo = "Controlar marcador",
            descripcion = "Usa este teléfono como control remoto del que está transmitiendo (misma red Wi-Fi).",
            onClick = onControlar,
        )
    }

    if (apaisado) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            titulo()
            // weight(1f) gives the Row all the height left below the title, and each card gets
            // half the width.
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) { tarjetas(Modifier.weight(1f)) }
        }
    } else {
        Column(
            Modifier.fillMaxSize().padding(start = 20.dp, top = 40.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The 12dp padding adds to the 16dp spacing, putting 28dp below the title in portrait.
            Box(Modifier.padding(bottom = 12.dp)) { titulo() }
            // Each card gets weight(1f), so the two split the column's remaining height equally
            // and fill its width.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) { tarjetas(Modifier.weight(1f).fillMaxWidth()) }
            // Placed after the weighted column, so it sits at the bottom of the screen in portrait
            // only.
            Ayuda(
                "Elige qué hará este teléfono",
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            )
        }
    }
}

/** Tarjeta de modo del inicio: icono grande + título + descripción. */
@Composable
private fun TarjetaModo(
    modifier: Modifier,
    icono: String,
    colorIcono: Color,
    textoIcono: Color,
    titulo: String,
    descripcion: String,
    onClick: () -> Unit,
) {
    // The modifier order matters. clip comes before background and clickable, so the fill and the
    // touch ripple follow the 18dp corners. padding comes last, so the whole card, padding
    // included, responds to taps.
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(C.sup1)
            .border(2.dp, C.linea, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The icon sits in a 64dp square with 16dp rounded corners, filled with colorIcono. Its
        // text is centred in that square.
        Box(
            Modifier.size(64.dp).clip(RoundedCornerShape(16.dp)).background(colorIcono),
            contentAlignment = Alignment.Center,
        ) {
            Text(icono, color = textoIcono, fontSize = 30.sp, fontWeight = FontWeight.Black)
        }
        Text(titulo, color = C.texto, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(descripcion, color = C.texto2, fontSize = 15.sp)
    }
}
