/*
 * Renders frames with Lienzo.bitmap over a solid green background and checks single pixels to see
 * where the scoreboard and an image layer land. NATIVE graphics mode makes Robolectric draw real
 * pixels, which getPixel depends on. The same profile is drawn twice: once with the layer id in
 * the visible set plus scoreboard data, once with an empty set and null data.
 */
package cl.ixletra.voleylive.diseno

import android.graphics.Bitmap
import android.graphics.Color
import cl.ixletra.voleylive.marcador.EquipoMarcador
import cl.ixletra.voleylive.voley.EstadoPartido
import cl.ixletra.voleylive.voley.datosMarcador
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LienzoTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val verde = Color.rgb(0, 160, 0)

    /**
     * Every pixel has the same color, so scaling this bitmap up as a background still gives pure
     * green anywhere it shows.
     */
    private fun lleno(w: Int, h: Int, color: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    @Test
    fun elMarcadorSeVeDondeVaYUnaCapaOcultaNoSeDibuja() {
        val png = tmp.newFile("sponsor.png")
        png.outputStream().use { lleno(100, 50, Color.MAGENTA).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val capa = Capa(nombre = "Sponsor", archivo = png.path) // abajo a la derecha, 15 % del ancho
        val perfil = Perfil(nombre = "Liga", capas = listOf(capa))
        val datos = datosMarcador(EstadoPartido(puntos = listOf(7, 3)),
            listOf(EquipoMarcador("HAL", "HA", Color.RED, null), EquipoMarcador("LEO", "LE", Color.BLUE, null)))
        // 960 de ancho = mitad del lienzo lógico: el cuadro de puntos del local cae en (213, 64)
        // y el centro de la capa en (856, 477).
        val con = Lienzo.bitmap(960, 540, perfil, setOf(capa.id), datos, lleno(16, 9, verde))
        assertNotEquals(verde, con.getPixel(213, 64))
        assertEquals(Color.MAGENTA, con.getPixel(856, 477))
        // (480, 270) is the frame center, covered by neither the scoreboard nor the layer, so the
        // background shows through.
        assertEquals(verde, con.getPixel(480, 270))
        val sin = Lienzo.bitmap(960, 540, perfil, emptySet(), null, lleno(16, 9, verde))
        // With no visible layers and null data, both spots show only the background.
        assertEquals(verde, sin.getPixel(213, 64))
        assertEquals(verde, sin.getPixel(856, 477))
    }
}
