/*
 * Checks that Protocolo's writers and readers undo each other for match state, commands and the QR
 * text. It also checks that the readers return null for input they cannot handle. Each round trip
 * writes a value, reads it back and compares the result with equals.
 */
package cl.ixletra.voleylive.remoto

import cl.ixletra.voleylive.voley.Accion
import cl.ixletra.voleylive.voley.EstadoPartido
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocoloTest {
    @Test
    fun estadoIdaYVuelta() {
        val eqs = listOf(EquipoRemoto("Halcones", "HAL", 0xFFD62828.toInt()), EquipoRemoto("Leones", "LEO", 0xFF1D4ED8.toInt()))
        val a = EstadoRemoto(
            EstadoPartido(mejorDe = 3, puntos = listOf(12, 9), sets = listOf(1, 0), parciales = listOf(listOf(25, 20)),
                saque = 0, tiempos = listOf(1, 2), tiempoMuerto = null, ultima = "+1 HAL"),
            eqs, EstadoTransmision.VIVO, 3723L, "Liga", listOf(CapaRemota("c1", "Sponsor", "ABAJO_DERECHA", false)), true)
        // b switches to a null serve, a running timeout, the wait between sets, no last action,
        // empty layers and another transmission state, so the null and empty branches are covered
        // too.
        val b = a.copy(partido = EstadoPartido(saque = null, tiempoMuerto = 0, esperandoSet = true, ultima = null),
            transmision = EstadoTransmision.RECONECTANDO, capas = emptyList(), puedeDeshacer = false)
        for (e in listOf(a, b)) assertEquals(e, Protocolo.leerEstado(Protocolo.estado(e)))
    }

    @Test
    fun comandoIdaYVueltaConLaHoraDelQueRecibe() {
        val todos = listOf(
            Comando.Partido(Accion.Punto(0)), Comando.Partido(Accion.Restar(1)), Comando.Partido(Accion.TiempoMuerto(1, 99)),
            Comando.Partido(Accion.QuitarTiempoMuerto), Comando.Partido(Accion.CambiarSaque), Comando.Partido(Accion.CerrarSet),
            Comando.Partido(Accion.EmpezarSet), Comando.Capa("c1", false), Comando.Deshacer,
        )
        // The second argument is the receiver's clock, and TiempoMuerto takes its time from it
        // rather than from the message. Here 99 matches the only timed command, so every command
        // reads back equal.
        for (c in todos) assertEquals(c, Protocolo.leerComando(Protocolo.comando(c), 99))
        // Sent with 1 and read with 500, the timeout carries 500.
        assertEquals(Comando.Partido(Accion.TiempoMuerto(0, 500)),
            Protocolo.leerComando(Protocolo.comando(Comando.Partido(Accion.TiempoMuerto(0, 1))), 500))
    }

    @Test
    fun leerComandoRechazaLoQueNoEntiende() {
        // Rejected in turn: team 2 when only 0 and 1 exist, a timeout with no team, an unknown
        // action, a type other than cmd, a layer command without id, plain text and an empty line.
        for (l in listOf(
            """{"t":"cmd","a":"punto","eq":2}""", """{"t":"cmd","a":"tiempo"}""", """{"t":"cmd","a":"volar","eq":0}""",
            """{"t":"estado","a":"punto","eq":0}""", """{"t":"cmd","a":"capa","visible":true}""", "punto 0", "",
        )) assertNull(l, Protocolo.leerComando(l, 0))
    }

    @Test
    fun qrIdaYVueltaYRechazos() {
        val d = DestinoQr("127.0.0.1", 47800, "012345")
        assertEquals(d, Protocolo.leerQr(Protocolo.textoQr(d)))
        // Ports 0 and 65536 are out of range, codes of five and seven digits differ from the
        // six-digit code, and the http scheme is refused.
        for (s in listOf("voleylive://127.0.0.1:0/012345", "voleylive://127.0.0.1:65536/012345",
            "voleylive://127.0.0.1:47800/12345", "voleylive://127.0.0.1:47800/1234567", "http://127.0.0.1:47800/012345",
        )) assertNull(s, Protocolo.leerQr(s))
    }
}
