package cl.ixletra.voleylive.remoto

import cl.ixletra.voleylive.esperar
import cl.ixletra.voleylive.voley.Accion
import cl.ixletra.voleylive.voley.EstadoPartido
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Servidor y control hablando por 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class RemotoTest {
    private val estado = EstadoRemoto(EstadoPartido(puntos = listOf(3, 1)),
        listOf(EquipoRemoto("Halcones", "HAL", 1), EquipoRemoto("Leones", "LEO", 2)),
        EstadoTransmision.VIVO, 12, "Liga", emptyList(), false)
    private val conexiones = mutableListOf<Boolean>()
    private val comandos = mutableListOf<String>()
    private val cierres = mutableListOf<() -> Unit>()

    /**
     * Reverse order closes the clients before the server they joined, and runCatching lets the
     * rest run if one stop throws.
     */
    @After
    fun cerrar() = cierres.reversed().forEach { runCatching(it) }

    private fun servidor() = ServidorRemoto(RuntimeEnvironment.getApplication(), "123456", { listOf("bG9nbw==", null) },
        { Protocolo.estado(estado) }, { conexiones += it }, { comandos += it }).also { cierres += it::detener; it.iniciar() }

    private inner class Control(s: ServidorRemoto, codigo: String) {
        var logos: List<String?>? = null
        val estados = mutableListOf<String>()
        var rechazo: ResultadoHola? = null
        /**
         * s.puerto is read after the server has been started, and the client dials it with the
         * given code.
         */
        val cliente = ClienteRemoto(DestinoQr("127.0.0.1", s.puerto, codigo), { logos = it }, { estados += it }, {},
            { rechazo = it }).also { cierres += it::cerrar; it.iniciar() }
    }

    @Test
    fun conElCodigoEntraRecibeLogosYEstadoYMandaComandosYUnSegundoQuedaFuera() {
        val s = servidor()
        val a = Control(s, "123456")
        // esperar idles the main looper between checks, so callbacks queued there get to run.
        esperar { a.estados.isNotEmpty() }
        assertEquals(listOf("bG9nbw==", null), a.logos)
        assertEquals(estado, Protocolo.leerEstado(a.estados[0]))
        // Exactly one connection event, with true, for the admitted control.
        assertEquals(listOf(true), conexiones)
        assertTrue(a.cliente.conectado)
        a.cliente.enviar(Protocolo.comando(Comando.Partido(Accion.Punto(1))))
        esperar { comandos.isNotEmpty() }
        assertEquals(Comando.Partido(Accion.Punto(1)), Protocolo.leerComando(comandos[0], 0))

        // A second control with the right code is turned away as OCUPADO while the first holds the
        // link; it gets no logos and raises no further connection event.
        val b = Control(s, "123456")
        esperar { b.rechazo != null }
        assertEquals(ResultadoHola.OCUPADO, b.rechazo)
        assertNull(b.logos)
        assertEquals(listOf(true), conexiones)
    }

    @Test
    fun codigoEquivocadoEsRechazado() {
        val s = servidor()
        val c = Control(s, "654321")
        esperar { c.rechazo != null }
        assertEquals(ResultadoHola.CODIGO_INCORRECTO, c.rechazo)
        assertNull(c.logos)
        // A wrong code raises no connection event at all.
        assertTrue(conexiones.isEmpty())
    }
}
