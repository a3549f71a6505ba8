package cl.ixletra.voleylive

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cl.ixletra.voleylive.stubs.AlmacenClavesPrueba
import cl.ixletra.voleylive.stubs.ServidorVersion
import com.google.mlkit.common.internal.MlKitInitProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/**
 * Arranca la app como lo hace aquí su anfitrión (Robolectric, teléfono apaisado), con el almacén de claves y el
 * servidor de versión local de stubs/: imprime los textos en pantalla y guarda una captura en
 * target/arranque-<Actividad>.png.
 *
 *     mvn -q test -Dtest=Arranque -Dvoleylive.actividad=Main|Transmisor|Control   (Main por defecto)
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun arrancar() {
        val nombre = System.getProperty("voleylive.actividad")?.ifBlank { null } ?: "Main"
        val clase = Class.forName("cl.ixletra.voleylive.${nombre}Activity")
        // El control se usa con el teléfono vertical; el transmisor, apaisado.
        if (nombre == "Control") RuntimeEnvironment.setQualifiers("w400dp-h800dp-port")
        AlmacenClavesPrueba.instalar()
        // Android crea los proveedores del manifiesto al iniciar el proceso; Robolectric no.
        Robolectric.setupContentProvider(MlKitInitProvider::class.java, "cl.ixletra.voleylive.mlkitinitprovider")
        ServidorVersion().use { servidor ->
            System.setProperty("voleylive.version.url", servidor.url)
            val intent = Intent(ApplicationProvider.getApplicationContext(), clase)
            ActivityScenario.launch<Activity>(intent).use { escena ->
                // Solo el inicio consulta la versión; las demás no esperan más de 3 s.
                runCatching { rule.waitUntil(3000) { servidor.pedidos > 0 } }
                Thread.sleep(300)
                rule.waitForIdle()
                println("== ${nombre}Activity: textos en pantalla")
                rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { imprimir(it) }
                escena.onActivity { actividad ->
                    val archivo = File("target/arranque-$nombre.png")
                    archivo.outputStream().use { captura(actividad).compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("== captura: ${archivo.absolutePath}")
                }
            }
            System.clearProperty("voleylive.version.url")
        }
    }

    private fun imprimir(nodo: SemanticsNode) {
        val c = nodo.config
        c.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text.replace("\n", "\n  ")) }
        c.getOrNull(SemanticsProperties.EditableText)?.let { println("  [$it]") }
        c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  ($it)") }
        nodo.children.forEach { imprimir(it) }
    }

    /** La ventana de la actividad y, encima y centradas, las de sus diálogos (con su velo). */
    private fun captura(actividad: Activity): Bitmap {
        val decor = actividad.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val lienzo = Canvas(bmp)
        decor.draw(lienzo)
        val global = WindowManagerGlobal.getInstance()
        val vistas = ReflectionHelpers.getField<List<View>>(global, "mViews")
        val params = ReflectionHelpers.getField<List<WindowManager.LayoutParams>>(global, "mParams")
        vistas.zip(params).filter { (v, _) -> v !== decor && v.width > 0 }.forEach { (v, p) ->
            if (p.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                lienzo.drawColor(Color.argb((p.dimAmount * 255).toInt(), 0, 0, 0))
            }
            lienzo.save()
            lienzo.translate((bmp.width - v.width) / 2f, (bmp.height - v.height) / 2f)
            v.draw(lienzo)
            lienzo.restore()
        }
        return bmp
    }
}
