package cl.ixletra.voleylive

import android.Manifest
import android.os.Looper
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import cl.ixletra.voleylive.remoto.Comando
import cl.ixletra.voleylive.remoto.EquipoRemoto
import cl.ixletra.voleylive.remoto.EstadoRemoto
import cl.ixletra.voleylive.remoto.EstadoTransmision
import cl.ixletra.voleylive.remoto.Protocolo
import cl.ixletra.voleylive.remoto.ServidorRemoto
import cl.ixletra.voleylive.voley.Accion
import cl.ixletra.voleylive.voley.EstadoPartido
import com.google.mlkit.common.internal.MlKitInitProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-port")
class ControlActivityTest {
    @get:Rule val rule = createAndroidComposeRule<ControlActivity>()

    private var servidor: ServidorRemoto? = null
    private val comandos = mutableListOf<String>()

    /**
     * Fixed snapshot: a score of 17 to 9, serve to team 0, two named teams and profile "Perfil A".
     * Only the transmission state varies, with VIVO as the default.
     */
    private fun estado(t: EstadoTransmision = EstadoTransmision.VIVO) = Protocolo.estado(
        EstadoRemoto(
            EstadoPartido(puntos = listOf(17, 9), saque = 0),
            listOf(EquipoRemoto("Locales", "LOC", 0xFF2255CC.toInt()), EquipoRemoto("Visita", "VIS", 0xFFCC2222.toInt())),
            t, 90, "Perfil A", emptyList(), false,
        ),
    )

    /**
     * The test fails at once unless the started server reports port 47800.
     */
    private fun iniciarServidor() = ServidorRemoto(
        ApplicationProvider.getApplicationContext(), "123456", { listOf(null, null) }, { estado() }, {}, { comandos += it },
    ).also { servidor = it; it.iniciar(); assertEquals(47800, it.puerto) }

    /**
     * Polls the semantics tree for up to 8 s. Substring matching lets "EN VIVO" match a longer
     * line such as "EN VIVO 1:3".
     */
    private fun esperarTexto(t: String) = rule.waitUntil(8000) {
        rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Depends on field order: the first editable field receives the code and the second the host.
     */
    private fun emparejar(codigo: String) {
        val campos = rule.onAllNodes(hasSetTextAction())
        campos[0].performTextInput(codigo)
        campos[1].performTextInput("127.0.0.1")
        rule.onNodeWithText("Conectar").performScrollTo().performClick()
    }

    @After fun fin() { servidor?.detener() }

    @Test fun emparejaMuestraElEstadoYElMasUnoLlegaAlTransmisor() {
        iniciarServidor()
        emparejar("123456")
        esperarTexto("EN VIVO 1:3")
        rule.onNodeWithText("17").assertExists()
        rule.onNodeWithText("Perfil: Perfil A").assertExists()
        rule.onAllNodesWithText("+1")[0].performClick()
        // Each poll runs pending main-looper tasks. The wait ends once the server has recorded a
        // command, and that first command must decode as a point for team 0.
        rule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); comandos.isNotEmpty() }
        assertEquals(Comando.Partido(Accion.Punto(0)), Protocolo.leerComando(comandos[0], 0L))
    }

    @Test fun conCamaraPermitidaAbreElEscaner() {
        // The grant comes before recreate, so the rebuilt activity starts with camera permission.
        // The test then expects no permission notice and a PreviewView somewhere in the window's
        // views.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Android crea los proveedores del manifiesto al iniciar el proceso; Robolectric no.
        Robolectric.setupContentProvider(MlKitInitProvider::class.java, "cl.ixletra.voleylive.mlkitinitprovider")
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Conectar al transmisor").assertExists()
        rule.onNodeWithText("Permite la cámara", substring = true).assertDoesNotExist()
        assertNotNull(buscarVista(rule.activity.window.decorView, PreviewView::class.java))
    }

    @Test fun codigoIncorrectoMuestraElAviso() {
        iniciarServidor()
        emparejar("654321")
        esperarTexto("Código incorrecto")
    }

    @Test fun transmisionDetenidaMuestraLaBarra() {
        val s = iniciarServidor()
        emparejar("123456")
        esperarTexto("EN VIVO")
        // The server pushes a DETENIDA state to the paired control.
        s.enviar(estado(EstadoTransmision.DETENIDA))
        esperarTexto("El transmisor detuvo la transmisión")
        // Al pasar al resumen el transmisor cierra su servidor: el marcador final se queda.
        s.detener(); servidor = null
        // After 1.5 s with the server gone, the stopped-transmission banner must still be shown,
        // and the lost-connection message must not have replaced it.
        Thread.sleep(1500); rule.waitForIdle()
        rule.onNodeWithText("El transmisor detuvo la transmisión").assertExists()
        rule.onNodeWithText("Conexión perdida", substring = true).assertDoesNotExist()
    }

    @Test fun servidorPerdidoMuestraConexionPerdida() {
        val s = iniciarServidor()
        emparejar("123456")
        esperarTexto("EN VIVO")
        // When the server stops without first sending DETENIDA, the control has to report the lost
        // connection instead.
        s.detener(); servidor = null
        esperarTexto("Conexión perdida")
    }
}
