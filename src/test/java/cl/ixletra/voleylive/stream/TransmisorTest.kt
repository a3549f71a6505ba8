/*
 * Drives Transmisor under Robolectric with an OpenGlView and 720p quality. The test records every
 * reported EstadoTransmision and counts invalid-key callbacks. The third callback is not used
 * here.
 */
package cl.ixletra.voleylive.stream

import cl.ixletra.voleylive.esperar
import cl.ixletra.voleylive.remoto.EstadoTransmision
import com.pedro.library.view.OpenGlView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TransmisorTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val estados = mutableListOf<EstadoTransmision>()
    private var clavesInvalidas = 0
    private fun transmisor() = Transmisor(ctx, OpenGlView(ctx), Calidad.HD720, { estados += it }, { clavesInvalidas++ }, {})

    @Test
    fun conClaveQuedaEnVivo() {
        val t = transmisor()
        t.iniciar("abcd-efgh-ijkl")
        esperar { t.estado == EstadoTransmision.VIVO }
        // Only VIVO is reported on the way up, with no state in between.
        assertEquals(listOf(EstadoTransmision.VIVO), estados)
        t.detener()
        // detener sets DETENIDA right away, since this is checked without waiting.
        assertEquals(EstadoTransmision.DETENIDA, t.estado)
        assertEquals(0, clavesInvalidas)
    }

    @Test
    fun claveVaciaAvisaClaveInvalida() {
        val t = transmisor()
        t.iniciar("")
        esperar { clavesInvalidas > 0 }
        // An empty key ends in SIN_CONEXION and reports the invalid key exactly once.
        assertEquals(EstadoTransmision.SIN_CONEXION, t.estado)
        assertEquals(1, clavesInvalidas)
    }
}
