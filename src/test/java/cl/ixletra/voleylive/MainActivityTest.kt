/*
 * Checks the start screen's update notice and its two mode cards. Each test writes the version
 * JSON into ServidorVersion, points the system property voleylive.version.url at it and only then
 * launches MainActivity, so the activity asks this server. Activities the screen starts are read
 * back from Robolectric's record of started intents. The notice is found by its title text in the
 * Compose tree. The @After step clears the property and closes the server so the next test starts
 * without either.
 */
package cl.ixletra.voleylive

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import cl.ixletra.voleylive.stubs.ServidorVersion
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val servidor = ServidorVersion("")
    private val aviso = "Nueva versión disponible"
    private val descarga = "https://app.example/voley/v.apk"

    @After
    fun cerrar() {
        System.clearProperty("voleylive.version.url")
        servidor.close()
    }

    /** Abre el inicio con el servidor local publicando [versionCode]. */
    private fun abrir(versionCode: Int, obligatoria: Boolean = false): ActivityScenario<MainActivity> {
        // The body carries the given versionCode, a versionName of 1.<code> (2 gives "1.2", which
        // the second test looks for), the download address and the mandatory flag.
        servidor.json = """{"versionCode":$versionCode,"versionName":"1.$versionCode","url":"$descarga",""" +
            """"notas":"Novedades","obligatoria":$obligatoria}"""
        System.setProperty("voleylive.version.url", servidor.url)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * nextStartedActivity removes the intent it returns from Robolectric's queue, so each call
     * yields the next activity started since the previous call, or null. onActivity runs the block
     * before it returns, which is why the local var is already filled.
     */
    private fun siguiente(escena: ActivityScenario<MainActivity>): Intent? {
        var intent: Intent? = null
        escena.onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent
    }

    /**
     * The version check is answered asynchronously, so this waits up to 5 seconds for at least one
     * node carrying the notice title.
     */
    private fun esperarAviso() =
        rule.waitUntil(5000) { rule.onAllNodesWithText(aviso).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun inicioAlDiaSinAvisoYCadaTarjetaAbreSuModo() {
        val escena = abrir(1)
        // Waiting for the first request and then sleeping and idling gives the reply time to be
        // handled; without it the absence check below could pass only because the answer had not
        // arrived yet.
        rule.waitUntil(5000) { servidor.pedidos > 0 }
        Thread.sleep(300)
        rule.waitForIdle()
        rule.onNodeWithText(aviso).assertDoesNotExist()
        rule.onNodeWithText("VOLEY LIVE").assertIsDisplayed()
        rule.onNodeWithText("Transmitir").performClick()
        assertEquals(TransmisorActivity::class.java.name, siguiente(escena)?.component?.className)
        rule.onNodeWithText("Controlar marcador").performClick()
        assertEquals(ControlActivity::class.java.name, siguiente(escena)?.component?.className)
    }

    @Test
    fun versionNuevaAvisaDescargaYSeCierraMasTarde() {
        val escena = abrir(2)
        esperarAviso()
        rule.onNodeWithText("Versión 1.2", substring = true).assertIsDisplayed()
        // Download starts an ACTION_VIEW intent whose data is the url from the JSON.
        rule.onNodeWithText("Descargar").performClick()
        val ver = siguiente(escena)
        assertEquals(Intent.ACTION_VIEW, ver?.action)
        assertEquals(descarga, ver?.dataString)
        // Later dismisses a notice that is not mandatory.
        rule.onNodeWithText("Más tarde").performClick()
        rule.onNodeWithText(aviso).assertDoesNotExist()
    }

    @Test
    fun obligatoriaSinMasTardeNoSeCierra() {
        abrir(2, obligatoria = true)
        esperarAviso()
        // A mandatory notice offers no Later button and stays up after Back.
        rule.onNodeWithText("Más tarde").assertDoesNotExist()
        Espresso.pressBack()
        rule.onNodeWithText(aviso).assertIsDisplayed()
    }
}
