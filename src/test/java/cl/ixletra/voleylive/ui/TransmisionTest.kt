/*
 * Tests the live screen under Robolectric with native graphics, so overlay bitmaps hold real
 * pixels. The tests score with the team buttons, call a timeout, turn a layer off and submit a bad
 * stream key. filtro() finds the OpenGlView and, if no filter is set yet, makes its surface report
 * 1280×720 so the screen installs its ImageObjectFilterRender. overlayNuevo then waits for the
 * filter to hold a bitmap that is a different object from the one given.
 */
package cl.ixletra.voleylive.ui

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import cl.ixletra.voleylive.Sesion
import cl.ixletra.voleylive.buscarVista
import cl.ixletra.voleylive.diseno.Capa
import cl.ixletra.voleylive.diseno.Perfil
import cl.ixletra.voleylive.diseno.PosicionCapa
import cl.ixletra.voleylive.diseno.RepositorioPerfiles
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender
import com.pedro.library.view.OpenGlView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransmisionTest : PruebaTransmisor() {
    // La superficie de la cámara aparece: el Transmisor enciende la vista y pone su filtro de overlay.
    private fun filtro(): ImageObjectFilterRender {
        // buscarVista searches the whole decor view tree; the !! fails the test when no OpenGlView
        // is on screen.
        val vista = buscarVista(rule.activity.window.decorView, OpenGlView::class.java)!!
        // The surface change is only emitted while no filter is set, so later calls do not trigger
        // it again; the 1280×720 size is what the pixel reads at (1270, 710) rely on.
        if (vista.filtro == null) rule.runOnUiThread { shadowOf(vista).fakeSurfaceHolder.emitSurfaceChanged(0, 1280, 720) }
        return vista.filtro as ImageObjectFilterRender
    }

    // Espera el siguiente overlay entregado al stream (cada cambio dibuja un bitmap nuevo).
    private fun overlayNuevo(anterior: Bitmap?): Bitmap {
        // Compares by identity, not content, so a redraw that looks the same still counts as new.
        rule.waitUntil(5000) { filtro().imagen.let { it != null && it !== anterior } }
        return filtro().imagen!!
    }

    @Test
    fun saleEnVivoAnotaDeshaceYCierraElSet() {
        aTransmision()
        enVivo()
        // Alternating 23 times gives 23–23, and two more AGU points give 25–23, a two-point lead
        // that allows closing.
        repeat(23) { clic("AGU"); clic("HAL") }
        clic("AGU"); clic("AGU")
        rule.onNodeWithText("AGU").assert(hasText("25"))
        // Undo goes back to 24–23, which is not a set win, so the close button must disappear
        // until AGU scores again.
        clic("↶ Deshacer")
        rule.onNodeWithText("AGU").assert(hasText("24"))
        assertFalse(existe("Cerrar set 1"))
        clic("AGU")
        clic("Cerrar set 1")
        rule.onNodeWithText("AGU 1 – 0 HAL", substring = true).assertExists()
        clic("Cerrar set")
        clic("Empezar set 2")
        rule.onNodeWithText("AGU").assert(hasText("0"))
    }

    @Test
    fun elTiempoMuertoSeQuitaSoloALos30Segundos() {
        aTransmision()
        val antes = overlayNuevo(null)
        rule.onAllNodesWithText("T. muerto")[0].performClick()
        val durante = overlayNuevo(antes)
        assertFalse(durante.sameAs(antes))
        // mainClock is the test's virtual clock; at 29 s the overlay must still be the same bitmap
        // object, and at 31 s a new one must match the pre-timeout overlay pixel for pixel.
        rule.mainClock.advanceTimeBy(29_000)
        assertTrue(filtro().imagen === durante)
        rule.mainClock.advanceTimeBy(2_000)
        assertTrue(overlayNuevo(durante).sameAs(antes))
    }

    @Test
    fun apagarUnaCapaLaSacaDelOverlay() {
        val png = File(rule.activity.filesDir, "rojo.png")
        png.outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // PANTALLA_COMPLETA stretches the 8×8 red image over the whole picture, so (1270, 710),
        // near the bottom-right corner of 1280×720, reads red.
        val perfil = Perfil(nombre = "Con sponsor", capas = listOf(Capa(nombre = "Sponsor", archivo = png.path, posicion = PosicionCapa.PANTALLA_COMPLETA)))
        RepositorioPerfiles(rule.activity).guardar(perfil)
        Sesion.perfilId = perfil.id
        aTransmision()
        val antes = overlayNuevo(null)
        assertEquals(Color.RED, antes.getPixel(1270, 710))
        clic("Capas")
        rule.onNode(isToggleable()).performClick()
        // Alpha 0 at the same pixel means nothing is drawn there once the only layer is off.
        assertEquals(0, Color.alpha(overlayNuevo(antes).getPixel(1270, 710)))
    }

    @Test
    fun unaClaveRechazadaLoAvisaYLlevaARevisarla() {
        // El stand-in de RTMP rechaza una url sin clave tras la última '/'.
        rule.onNodeWithText("clave-prueba").performScrollTo().performTextReplacement("mala/")
        aTransmision()
        clic("Transmitir")
        // The rejection arrives asynchronously after Transmitir, so the test waits up to 5000 ms
        // for the message.
        rule.waitUntil(5000) { existe("YouTube rechazó la clave de transmisión") }
        rule.onNodeWithText("SIN CONEXIÓN").assertExists()
        // Revisar clave must lead back to the form with the rejected key still typed in.
        clic("Revisar clave")
        rule.onNodeWithText("mala/").assertExists()
    }
}
