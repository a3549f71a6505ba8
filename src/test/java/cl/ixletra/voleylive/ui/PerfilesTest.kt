/*
 * Tests the profile screens reached from the configuration's Diseño button, on top of
 * PruebaTransmisor's ready Sesion. Profiles are seeded through RepositorioPerfiles on the
 * activity's context. After each action the test reads back both the repository and
 * Sesion.perfilId. The layer picker is answered through Robolectric's record of activities started
 * for a result. NATIVE graphics mode lets the preview be drawn into a real bitmap and compared
 * pixel by pixel.
 */
package cl.ixletra.voleylive.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import cl.ixletra.voleylive.Sesion
import cl.ixletra.voleylive.diseno.Capa
import cl.ixletra.voleylive.diseno.Perfil
import cl.ixletra.voleylive.diseno.PosicionCapa
import cl.ixletra.voleylive.diseno.RepositorioPerfiles
import cl.ixletra.voleylive.marcador.Plantilla
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PerfilesTest : PruebaTransmisor() {
    /**
     * A getter, so each use builds a fresh repository that reads what is on disk.
     */
    private val repo get() = RepositorioPerfiles(rule.activity)

    /**
     * Writes a 32 by 18 PNG of one color into the cache directory; nanoTime in the name keeps
     * successive files apart.
     */
    private fun png(color: Int): File {
        val f = File(rule.activity.cacheDir, "t${System.nanoTime()}.png")
        val b = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f
    }

    @Test
    fun tocarUnaTarjetaLaPoneEnUso() {
        val b = Perfil(nombre = "B", plantilla = Plantilla.FRANJA)
        repo.guardar(b)
        clic("Diseño")
        // The default profile starts in use, as Clásico without layers.
        rule.onNodeWithText("Clásico · sin capas · en uso").assertExists()
        clic("B")
        rule.waitForIdle()
        // Tapping a card puts its profile in use in Sesion, and the "en uso" mark moves to it.
        assertEquals(b.id, Sesion.perfilId)
        rule.onNodeWithText("Franja · sin capas · en uso").assertExists()
        rule.onNodeWithText("Clásico · sin capas").assertExists()
        // "Volver" (←) lleva a la configuración, cuyo botón "Diseño" ya nombra el perfil elegido.
        clic("←")
        rule.onNodeWithText("Diseño").assert(hasText("B"))
    }

    @Test
    fun perfilNuevoConUnaCapaDelSelectorSeGuardaYSeLista() {
        clic("Diseño")
        clic("Nuevo perfil")
        // onNode needs exactly one match, so this is the only text field on the screen.
        rule.onNode(hasSetTextAction()).performTextReplacement("Torneo")
        clic("Claro")
        clic("Capas (0)")
        clic("+ Agregar capa")
        rule.waitForIdle()
        // Agregar capa starts a picker for a result; the test takes that request and answers it
        // with RESULT_OK and the file Uri of a red PNG.
        val actividad = shadowOf(rule.activity)
        val pedido = actividad.nextStartedActivityForResult.intent
        actividad.receiveResult(pedido, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png(Color.RED))))
        clic("Guardar")
        rule.waitForIdle()
        // single fails if no profile, or more than one, is named Torneo.
        val guardado = repo.listar().single { it.nombre == "Torneo" }
        assertEquals(Plantilla.CLARO, guardado.plantilla)
        assertEquals(1, guardado.capas.size)
        rule.onNodeWithText("Claro · 1 capas").assertExists()
    }

    @Test
    fun lasFlechasCambianElOrdenGuardado() {
        val img = png(Color.RED).path
        repo.guardar(Perfil(nombre = "P", capas = listOf(Capa(nombre = "A", archivo = img), Capa(nombre = "B", archivo = img))))
        clic("Diseño")
        clic("Editar")
        clic("Capas (2)")
        // La lista muestra B arriba (encima en el video); ▲ de A la sube.
        rule.onAllNodesWithText("\u25b2")[1].performClick()
        clic("Guardar")
        rule.waitForIdle()
        // Index 1 skips the default profile, which listar puts first.
        assertEquals(listOf("B", "A"), repo.listar()[1].capas.map { it.nombre })
    }

    @Test
    fun borrarElPerfilEnUsoVuelveAlPredeterminado() {
        val p = Perfil(nombre = "P")
        repo.guardar(p)
        Sesion.perfilId = p.id
        clic("Diseño")
        clic("Editar")
        rule.onNodeWithText("Eliminar perfil").performScrollTo().performClick()
        clic("Eliminar")
        rule.waitForIdle()
        // Deleting the profile in use moves Sesion back to the default id.
        assertEquals(Perfil.ID_PREDETERMINADO, Sesion.perfilId)
        assertEquals(listOf(Perfil.PREDETERMINADO), repo.listar())
        rule.onNodeWithText("Clásico · sin capas · en uso").assertExists()
    }

    // Columna izquierda del editor (la vista previa), sin el panel de 363dp.
    private fun vistaPrevia(): Bitmap {
        // Idling first lets the last click's change be drawn.
        rule.waitForIdle()
        val decor = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        // The whole decor view is drawn on the UI thread into one bitmap.
        rule.runOnUiThread { decor.draw(Canvas(bmp)) }
        // 363dp is converted to pixels with the screen density; what remains on the left is the
        // preview column.
        val ancho = decor.width - (363 * rule.activity.resources.displayMetrics.density).toInt()
        return Bitmap.createBitmap(bmp, 0, 0, ancho, decor.height)
    }

    @Test
    fun ocultarUnaCapaCambiaLaVistaPrevia() {
        // A full-screen red layer covers the whole preview, so hiding it must change the pixels.
        val marco = Capa(nombre = "Marco", archivo = png(Color.RED).path, posicion = PosicionCapa.PANTALLA_COMPLETA)
        repo.guardar(Perfil(nombre = "P", capas = listOf(marco)))
        clic("Diseño")
        clic("Editar")
        clic("Capas (1)")
        clic("Editar")
        val antes = vistaPrevia()
        // Index 1 is the layer's visibility switch named in the trailing comment.
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick() // "Visible al iniciar la transmisión"
        // sameAs compares size and every pixel, so any difference after the toggle fails it.
        assertFalse(antes.sameAs(vistaPrevia()))
    }
}
