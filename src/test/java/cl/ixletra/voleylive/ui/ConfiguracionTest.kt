/*
 * Tests the transmitter's configuration screen through PruebaTransmisor. It starts from a Sesion
 * with two unnamed teams in palette colors 6 and 0, best of 5, 1080p, an empty key and remembering
 * turned on. AlmacenClavesPrueba.instalar sets up the AndroidKeyStore provider that @After removes
 * again. Tests that change Sesion call reabrir so the screen reads it afresh. Text fields are
 * reached by position through campo.
 */
package cl.ixletra.voleylive.ui

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cl.ixletra.voleylive.Sesion
import cl.ixletra.voleylive.modelo.Equipo
import cl.ixletra.voleylive.modelo.PALETA_EQUIPOS
import cl.ixletra.voleylive.stream.Calidad
import cl.ixletra.voleylive.stubs.AlmacenClavesPrueba
import java.security.Security
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class ConfiguracionTest : PruebaTransmisor() {
    override fun sesionDePrueba() {
        AlmacenClavesPrueba.instalar()
        Sesion.equipos = listOf(Equipo(color = PALETA_EQUIPOS[6]), Equipo(color = PALETA_EQUIPOS[0]))
        // These differ from what the tests pick (best of 3, 720p), so the later asserts show that
        // the choices were applied.
        Sesion.mejorDe = 5; Sesion.calidad = Calidad.HD1080; Sesion.clave = ""; Sesion.recordar = true
        Sesion.perfilId = "predeterminado"
    }

    // The stand-in is JVM-wide: other test classes get no key store, as on plain Robolectric.
    @After fun fin() { Security.removeProvider("AndroidKeyStore") }

    /** 0/1 local nombre/sigla, 2/3 visitante, 4 clave. */
    private fun campo(i: Int) = rule.onAllNodes(hasSetTextAction())[i].performScrollTo()

    /** Vuelve a abrir la actividad como tras reiniciar la app: sin la clave en memoria. */
    private fun reabrir() { Sesion.clave = ""; rule.activityRule.scenario.recreate(); rule.waitForIdle() }

    @Test fun configuracionIncompletaNoSigueYMuestraLosErrores() {
        // The local team has no name or abbreviation, the visitor's abbreviation ÑU has two
        // letters, both teams share one color, and the key is still empty.
        Sesion.equipos = listOf(Equipo(color = PALETA_EQUIPOS[0]), Equipo("Ñuñoa", "ÑU", PALETA_EQUIPOS[0]))
        reabrir()
        clic("Transmitir")
        // LISTO belongs to the transmission screen, so its absence means the screen did not
        // advance.
        assertFalse(existe("LISTO"))
        rule.onNodeWithText("Falta: nombres de equipo, abreviaturas (3 o 4 letras), colores distintos, clave de transmisión").assertExists()
        rule.onNodeWithText("Escribe el nombre del equipo").assertExists()
        // One message for the local team's empty abbreviation and one for ÑU.
        rule.onAllNodesWithText("3 o 4 letras").assertCountEquals(2)
        rule.onNodeWithText("Elige un color distinto al del local").assertExists()
        rule.onNodeWithText("Ingresa la clave de transmisión").assertExists()
    }

    @Test fun configuracionCompletaQuedaEnSesionYTransmite() {
        // Only names and key are typed. Each abbreviation comes from abreviaturaSugerida, as
        // checked in the equipos assert below.
        campo(0).performTextInput("Santiago Vóley")
        campo(2).performTextInput("Stgo Oeste VBC")
        campo(4).performTextInput("abcd-1234")
        rule.onNodeWithText("Al mejor de 3").performScrollTo().performClick()
        rule.onNodeWithText("720p").performScrollTo().performClick()
        aTransmision()
        assertEquals(listOf("Santiago Vóley" to "VÓL", "Stgo Oeste VBC" to "VBC"), Sesion.equipos.map { it.nombre to it.abrev })
        // The colors stay those of the starting Sesion.
        assertEquals(listOf(PALETA_EQUIPOS[6], PALETA_EQUIPOS[0]), Sesion.equipos.map { it.color })
        assertEquals(3, Sesion.mejorDe)
        assertEquals(Calidad.HD720, Sesion.calidad)
        assertEquals("abcd-1234", Sesion.clave)
    }

    @Test fun laClaveRecordadaVuelveYLaOlvidadaNo() {
        Sesion.equipos = listOf(Equipo("Santiago Vóley", "SVO", PALETA_EQUIPOS[6]), Equipo("Stgo Oeste VBC", "VBC", PALETA_EQUIPOS[0]))
        // reabrir clears Sesion.clave, so a key shown after a later reopen must come from the
        // remembered store.
        reabrir()
        campo(4).performTextInput("abcd-1234")
        aTransmision()
        reabrir()
        campo(4).assert(hasText("abcd-1234"))
        // The only toggle is the remember switch; turning it off before transmitting makes the
        // next reopen start with an empty key.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        aTransmision()
        reabrir()
        campo(4).assert(!hasText("abcd-1234"))
    }
}
