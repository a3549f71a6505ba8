/*
 * Unit tests for Actualizacion. parsear turns a JSON text into an InfoVersion, or into null when
 * it rejects the text, and hayNueva compares that info with an installed version code.
 */
package cl.ixletra.voleylive.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActualizacionTest {
    @Test
    fun parsearSoloAceptaHttpsYDatosCompletos() {
        val info = Actualizacion.parsear(
            """{"versionCode":7,"versionName":"1.3","url":"https://x.example/a.apk","notas":"Nuevo","obligatoria":true}""")
        assertEquals(InfoVersion(7, "1.3", "https://x.example/a.apk", "Nuevo", true), info)
        // Missing versionName and notas still parse, and a missing obligatoria reads as false.
        assertEquals(false, Actualizacion.parsear("""{"versionCode":7,"url":"https://x.example/a.apk"}""")?.obligatoria)
        // An http url, a missing versionCode and text that is not JSON each give null rather than
        // throwing.
        assertNull(Actualizacion.parsear("""{"versionCode":7,"url":"http://x.example/a.apk"}"""))
        assertNull(Actualizacion.parsear("""{"url":"https://x.example/a.apk"}"""))
        assertNull(Actualizacion.parsear("<html>"))
    }

    @Test
    fun hayNuevaSoloConVersionMayor() {
        val info = InfoVersion(7, "1.3", "https://x.example/a.apk", "", false)
        // The comparison is strict: 7 against 6 is newer, 7 against 7 is not, and null info is
        // never newer.
        assertTrue(Actualizacion.hayNueva(info, 6))
        assertFalse(Actualizacion.hayNueva(info, 7))
        assertFalse(Actualizacion.hayNueva(null, 0))
    }
}
