package cl.ixletra.voleylive.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cl.ixletra.voleylive.Sesion
import cl.ixletra.voleylive.TransmisorActivity
import cl.ixletra.voleylive.diseno.Perfil
import cl.ixletra.voleylive.modelo.Equipo
import cl.ixletra.voleylive.stream.Calidad
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain

/**
 * Base de las pruebas del teléfono transmisor: abre TransmisorActivity, que parte en la configuración, tras
 * fijar [sesionDePrueba] (la configuración toma sus campos de Sesion al abrirse).
 */
abstract class PruebaTransmisor {
    val rule = createAndroidComposeRule<TransmisorActivity>()
    @get:Rule
    val cadena: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = sesionDePrueba()
    }).around(rule)

    /** Dos equipos, clave, 720p, mejor de 5, sin diseño: la configuración ya puede transmitir. */
    open fun sesionDePrueba() {
        Sesion.equipos = listOf(Equipo("Águilas", "AGU", 0xFF1E88E5.toInt()), Equipo("Halcones", "HAL", 0xFFE53935.toInt()))
        Sesion.clave = "clave-prueba"
        Sesion.calidad = Calidad.HD720
        Sesion.mejorDe = 5
        Sesion.perfilId = Perfil.ID_PREDETERMINADO
    }

    fun clic(texto: String) = rule.onNodeWithText(texto).performClick()

    fun existe(texto: String) = rule.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()

    /** "Transmitir" de la configuración abre la pantalla de transmisión, aún sin salir en vivo. */
    fun aTransmision() { clic("Transmitir"); rule.onNodeWithText("LISTO").assertExists() }

    /** "Transmitir" de la pantalla de transmisión sale en vivo. */
    fun enVivo() { clic("Transmitir"); rule.waitUntil(5000) { existe("EN VIVO") } }
}
