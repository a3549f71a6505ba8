package cl.ixletra.voleylive.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import cl.ixletra.voleylive.Sesion
import cl.ixletra.voleylive.diseno.Capa
import cl.ixletra.voleylive.diseno.Perfil
import cl.ixletra.voleylive.diseno.PosicionCapa
import cl.ixletra.voleylive.diseno.RepositorioPerfiles
import cl.ixletra.voleylive.marcador.Plantilla
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PerfilesTest {
    val rule = createAndroidComposeRule<ComponentActivity>()

    // El manifiesto que lee Robolectric es el de la app, sin la ComponentActivity de ui-test-manifest.
    @get:Rule
    val cadena: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(rule)

    private val repo get() = RepositorioPerfiles(rule.activity)

    @Before
    fun sesion() {
        Sesion.perfilId = Perfil.ID_PREDETERMINADO
    }

    // Galería y editor unidos como en TransmisorActivity (Perfiles ⇄ Editor).
    private fun abrir() = rule.setContent {
        TemaVoley {
            var editado by remember { mutableStateOf<Perfil?>(null) }
            val e = editado
            if (e == null) PantallaPerfiles(alVolver = {}, alEditar = { editado = it })
            else PantallaEditor(perfil = e, alVolver = { editado = null })
        }
    }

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
        abrir()
        rule.onNodeWithText("Clásico · sin capas · en uso").assertExists()
        rule.onNodeWithText("B").performClick()
        rule.waitForIdle()
        assertEquals(b.id, Sesion.perfilId)
        rule.onNodeWithText("Franja · sin capas · en uso").assertExists()
        rule.onNodeWithText("Clásico · sin capas").assertExists()
    }

    @Test
    fun perfilNuevoConUnaCapaDelSelectorSeGuardaYSeLista() {
        abrir()
        rule.onNodeWithText("Nuevo perfil").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Torneo")
        rule.onNodeWithText("Claro").performClick()
        rule.onNodeWithText("Capas (0)").performClick()
        rule.onNodeWithText("+ Agregar capa").performClick()
        rule.waitForIdle()
        val actividad = shadowOf(rule.activity)
        val pedido = actividad.nextStartedActivityForResult.intent
        actividad.receiveResult(pedido, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png(Color.RED))))
        rule.onNodeWithText("Guardar").performClick()
        rule.waitForIdle()
        val guardado = repo.listar().single { it.nombre == "Torneo" }
        assertEquals(Plantilla.CLARO, guardado.plantilla)
        assertEquals(1, guardado.capas.size)
        rule.onNodeWithText("Claro · 1 capas").assertExists()
    }

    @Test
    fun lasFlechasCambianElOrdenGuardado() {
        val img = png(Color.RED).path
        repo.guardar(Perfil(nombre = "P", capas = listOf(Capa(nombre = "A", archivo = img), Capa(nombre = "B", archivo = img))))
        abrir()
        rule.onNodeWithText("Editar").performClick()
        rule.onNodeWithText("Capas (2)").performClick()
        // La lista muestra B arriba (encima en el video); ▲ de A la sube.
        rule.onAllNodesWithText("\u25b2")[1].performClick()
        rule.onNodeWithText("Guardar").performClick()
        rule.waitForIdle()
        assertEquals(listOf("B", "A"), repo.listar()[1].capas.map { it.nombre })
    }

    @Test
    fun borrarElPerfilEnUsoVuelveAlPredeterminado() {
        val p = Perfil(nombre = "P")
        repo.guardar(p)
        Sesion.perfilId = p.id
        abrir()
        rule.onNodeWithText("Editar").performClick()
        rule.onNodeWithText("Eliminar perfil").performScrollTo().performClick()
        rule.onNodeWithText("Eliminar").performClick()
        rule.waitForIdle()
        assertEquals(Perfil.ID_PREDETERMINADO, Sesion.perfilId)
        assertEquals(listOf(Perfil.PREDETERMINADO), repo.listar())
        rule.onNodeWithText("Clásico · sin capas · en uso").assertExists()
    }

    // Columna izquierda del editor (la vista previa), sin el panel de 363dp.
    private fun vistaPrevia(): Bitmap {
        rule.waitForIdle()
        val decor = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { decor.draw(Canvas(bmp)) }
        val ancho = decor.width - (363 * rule.activity.resources.displayMetrics.density).toInt()
        return Bitmap.createBitmap(bmp, 0, 0, ancho, decor.height)
    }

    @Test
    fun ocultarUnaCapaCambiaLaVistaPrevia() {
        val marco = Capa(nombre = "Marco", archivo = png(Color.RED).path, posicion = PosicionCapa.PANTALLA_COMPLETA)
        rule.setContent { TemaVoley { PantallaEditor(perfil = Perfil(nombre = "P", capas = listOf(marco)), alVolver = {}) } }
        rule.onNodeWithText("Capas (1)").performClick()
        rule.onNodeWithText("Editar").performClick()
        val antes = vistaPrevia()
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick() // "Visible al iniciar la transmisión"
        assertFalse(antes.sameAs(vistaPrevia()))
    }
}
