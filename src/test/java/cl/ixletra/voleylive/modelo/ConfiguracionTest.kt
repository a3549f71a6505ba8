/*
 * Plain JVM tests for validarConfiguracion, abreviaturaSugerida and textoSobre. PALETA_EQUIPOS
 * entries 0 and 6 serve as two different team colors.
 */
package cl.ixletra.voleylive.modelo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class ConfiguracionTest {
    private val rojo = PALETA_EQUIPOS[0]
    private val azul = PALETA_EQUIPOS[6]

    @Test
    fun validarConfiguracionMarcaCadaCampoYResumeLoQueFalta() {
        // Once trimmed, " AB " has two letters and "ABCDE" five, both outside 3 to 4. The blank
        // visitor name and the blank key fail, and reusing the local color breaks the color rule.
        val malos = validarConfiguracion(listOf(Equipo("Halcones", " AB ", rojo), Equipo("  ", "ABCDE", rojo)), " ")
        assertEquals(listOf(null, "Escribe el nombre del equipo"), malos.nombre)
        assertEquals(listOf("3 o 4 letras", "3 o 4 letras"), malos.abrev)
        assertEquals("Elige un color distinto al del local", malos.color)
        assertEquals("Ingresa la clave de transmisión", malos.clave)
        // The summary names the failed groups in a fixed order: names, abbreviations, colors, key.
        assertEquals("Falta: nombres de equipo, abreviaturas (3 o 4 letras), colores distintos, clave de transmisión", malos.resumen())
        assertEquals("Falta: clave de transmisión",
            validarConfiguracion(listOf(Equipo("A", "HAL", rojo), Equipo("B", "LEON", azul)), "").resumen())

        // Surrounding spaces are trimmed before counting, so " HAL " passes.
        val bien = validarConfiguracion(listOf(Equipo("Halcones", " HAL ", rojo), Equipo("Leones", "LEON", azul)), "abcd-1234")
        assertFalse(bien.hayErrores)
        assertNull(bien.resumen())
    }

    @Test
    fun abreviaturaSugeridaTomaLaUltimaPalabraLarga() {
        assertEquals("VBC", abreviaturaSugerida("Stgo Oeste VBC"))
        // The trailing short words U, la and de are passed over, and Leones gives its first three
        // letters in uppercase.
        assertEquals("LEO", abreviaturaSugerida("Club Leones de la U"))
        // A name made only of initials gives C, and input with no letters at all gives an empty
        // string.
        assertEquals("C", abreviaturaSugerida("U. C."))
        assertEquals("VÓL", abreviaturaSugerida("  vóley  "))
        assertEquals("", abreviaturaSugerida(" -- "))
    }

    @Test
    fun textoSobreEsOscuroEnFondosClarosYBlancoEnOscuros() {
        assertEquals(NEGRO_TEXTO, textoSobre(0xFFFFD60A.toInt())) // amarillo
        assertEquals(NEGRO_TEXTO, textoSobre(0xFFF5F5F5.toInt()))
        assertEquals(BLANCO, textoSobre(0xFF111111.toInt()))
        assertEquals(BLANCO, textoSobre(0xFF1D4ED8.toInt())) // azul
        assertEquals(NEGRO_TEXTO, textoSobre(0x80F5F5F5.toInt())) // el alfa no cuenta
    }
}
