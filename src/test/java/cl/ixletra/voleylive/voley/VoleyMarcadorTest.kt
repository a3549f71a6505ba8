/*
 * Tests datosMarcador, which turns an EstadoPartido and two EquipoMarcador into what the
 * scoreboard shows. That covers the set or match point label, the period label, the timeout and
 * end-of-set banners, possession and the set scores.
 */
package cl.ixletra.voleylive.voley

import cl.ixletra.voleylive.marcador.BannerMarcador
import cl.ixletra.voleylive.marcador.EquipoMarcador
import cl.ixletra.voleylive.marcador.EtiquetaMarcador
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VoleyMarcadorTest {
    private val eqs = listOf(EquipoMarcador("LOC", "LO", 1, null), EquipoMarcador("VIS", "VI", 2, null))
    private fun d(e: EstadoPartido) = datosMarcador(e, eqs)

    @Test
    fun setPointYMatchPoint() {
        // At 24–22, team 0 is one point from 25 with a lead of two, so it has a set point; 24–24
        // shows no label.
        val e = EstadoPartido(puntos = listOf(24, 22), saque = 0)
        assertEquals(EtiquetaMarcador(0, "SET POINT", false), d(e).etiqueta)
        assertEquals("SET 1", d(e).etiquetaPeriodo)
        assertNull(d(e.copy(puntos = listOf(24, 24))).etiqueta)
        // Three sets played at 1–2 puts play in the fourth set. Team 0 winning it would only
        // level, so SET POINT. Team 1 at 24 would win the match, so MATCH POINT with the flag set.
        val tercero = e.copy(sets = listOf(1, 2), parciales = List(3) { listOf(25, 20) })
        assertEquals(EtiquetaMarcador(0, "SET POINT", false), d(tercero).etiqueta)
        assertEquals(EtiquetaMarcador(1, "MATCH POINT", true), d(tercero.copy(puntos = listOf(20, 24))).etiqueta)
        // 2–2 after four sets makes the fifth a tie-break to 15, where team 1 at 14–13 has a match
        // point.
        val decisivo = e.copy(puntos = listOf(13, 14), sets = listOf(2, 2), parciales = List(4) { listOf(25, 20) })
        assertEquals("SET 5 · TIE-BREAK", d(decisivo).etiquetaPeriodo)
        assertEquals(EtiquetaMarcador(1, "MATCH POINT", true), d(decisivo).etiqueta)
    }

    @Test
    fun bannersDeTiempoMuertoYFinDeSetYParcialesSoloAlFinal() {
        // An active timeout for team 1 shows a banner with its name, possession follows the serve,
        // and set scores stay hidden during play.
        val vivo = EstadoPartido(puntos = listOf(3, 5), saque = 1, tiempoMuerto = 1)
        assertEquals(BannerMarcador(1, "TIEMPO MUERTO", "VIS"), d(vivo).banner)
        assertEquals(1, d(vivo).posesion)
        assertNull(d(vivo).parciales)
        // Between sets, the banner names the winner of the last set and gives its score winner
        // first: 20–25 reads "VIS 25–20".
        val entreSets = EstadoPartido(puntos = listOf(20, 25), sets = listOf(0, 1), parciales = listOf(listOf(20, 25)), esperandoSet = true)
        assertEquals(BannerMarcador(1, "FIN SET 1", "VIS 25–20"), d(entreSets).banner)
        assertNull(d(entreSets).parciales)
        // Best of 3 at 2–0 is over. The period reads FINAL and the set scores appear, while the
        // banner, possession and label are dropped even though saque and tiempoMuerto are set.
        val fin = EstadoPartido(mejorDe = 3, puntos = listOf(25, 23), sets = listOf(2, 0),
            parciales = listOf(listOf(25, 20), listOf(25, 23)), saque = 0, tiempoMuerto = 0)
        val df = d(fin)
        assertEquals("FINAL", df.etiquetaPeriodo)
        assertEquals(fin.parciales, df.parciales)
        assertNull(df.banner)
        assertNull(df.posesion)
        assertNull(df.etiqueta)
    }
}
