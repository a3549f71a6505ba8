package cl.ixletra.voleylive.ui

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cl.ixletra.voleylive.Sesion
import cl.ixletra.voleylive.diseno.Capa
import cl.ixletra.voleylive.diseno.Perfil
import cl.ixletra.voleylive.diseno.RepositorioPerfiles
import cl.ixletra.voleylive.remoto.ClienteRemoto
import cl.ixletra.voleylive.remoto.Comando
import cl.ixletra.voleylive.remoto.DestinoQr
import cl.ixletra.voleylive.remoto.EstadoRemoto
import cl.ixletra.voleylive.remoto.Protocolo
import cl.ixletra.voleylive.voley.Accion
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class RemotoTransmisionTest : PruebaTransmisor() {
    /**
     * Appended in arrival order by the client's state callback, so last() is always the newest
     * state; the assertions only read it after esperar has seen it change.
     */
    private val estados = mutableListOf<EstadoRemoto>()
    /**
     * Flipped by the client's third callback; the test waits on it to see the link drop after
     * Desconectar.
     */
    private var perdido = false
    private var cliente: ClienteRemoto? = null

    /**
     * JUnit runs this even when the test fails midway, so a connected client does not outlive its
     * test; the safe call covers a failure before the client was created.
     */
    @After
    fun cerrar() { cliente?.cerrar() }

    // Lo que llega por la red se entrega con posts al hilo principal.
    private fun esperar(cond: () -> Boolean) = rule.waitUntil(5000) { rule.waitForIdle(); cond() }

    /**
     * Polls for up to 5000 ms and lets Compose go idle before each check, so states posted to the
     * main thread are applied and drawn before cond reads them.
     */
    @Test
    fun unControlConectadoLlevaElMarcadorYLasCapas() {
        // A 4×4 blue PNG in the app's files dir gives the layer a real image file to load.
        val png = File(rule.activity.filesDir, "sponsor.png")
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val perfil = Perfil(nombre = "Con sponsor", capas = listOf(Capa(nombre = "Sponsor", archivo = png.path)))
        RepositorioPerfiles(rule.activity).guardar(perfil)
        // Set before aTransmision so the screen opened next uses the saved profile with its one
        // layer.
        Sesion.perfilId = perfil.id
        aTransmision()

        clic("Remoto")
        // onNode fails unless exactly one node matches, so the remote sheet must show a single
        // switch.
        rule.onNode(isToggleable()).performClick()
        val seisDigitos = Regex("\\d{6}")
        // Takes the node whose Text list holds an entry of exactly six digits and returns that
        // entry; texts ["Código", "482913"] give "482913", while a seven-digit entry does not
        // match.
        val codigo = rule.onNode(SemanticsMatcher("muestra un código") { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { seisDigitos.matches(it.text) }
        }).fetchSemanticsNode().config[SemanticsProperties.Text].first { seisDigitos.matches(it.text) }.text
        // Of the four callbacks, only the second, whose text is decoded into estados, and the
        // third, which sets perdido, are used.
        cliente = ClienteRemoto(
            DestinoQr("127.0.0.1", Protocolo.PUERTO, codigo), {}, { estados += Protocolo.leerEstado(it) },
            { perdido = true }, {},
        ).also { it.iniciar() }
        // La hoja y la barra de arriba lo muestran conectado.
        esperar { estados.isNotEmpty() && rule.onAllNodesWithText("Control conectado").fetchSemanticsNodes().size == 2 }
        assertEquals(listOf(0, 0), estados.last().partido.puntos)

        // Punto(1) scores for the second team, so the score goes from [0, 0] to [0, 1] and the HAL
        // node shows 1.
        cliente!!.enviar(Protocolo.comando(Comando.Partido(Accion.Punto(1))))
        esperar { estados.last().partido.puntos == listOf(0, 1) }
        rule.onNodeWithText("HAL").assert(hasText("1"))

        // The layer is addressed by its id; false hides it, and the wait ends when the first layer
        // in the state is no longer visible.
        cliente!!.enviar(Protocolo.comando(Comando.Capa(perfil.capas[0].id, false)))
        esperar { !estados.last().capas[0].visible }

        clic("Desconectar")
        esperar { perdido }
        rule.onNodeWithText("Esperando al control…").assertExists()
        rule.onAllNodesWithText("Control conectado").assertCountEquals(0)
    }
}
