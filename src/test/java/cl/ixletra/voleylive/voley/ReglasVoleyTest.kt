/*
 * Pure tests of the volleyball rules. ReglasVoley.aplicar takes an immutable EstadoPartido and
 * returns a new one. Getting back an equal state means the action was refused. The states are
 * built directly with named arguments to reach any point of a match. Partido wraps the same rules
 * with an undo history of bounded depth.
 */
package cl.ixletra.voleylive.voley

import cl.ixletra.voleylive.voley.ReglasVoley.aplicar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReglasVoleyTest {
    /**
     * The team-name list that the three-argument aplicar and Partido.aplicar take.
     */
    private val ab = listOf("LOC", "VIS")
    /**
     * n finished 25–20 sets as parciales, which puts a state in set n + 1.
     */
    private fun sets(n: Int) = List(n) { listOf(25, 20) }

    @Test
    fun setA25PorDosSeCierraYEntreSetsNoCuentaNada() {
        // Scoring from 24–24 gives 25–24, not yet a two-point lead.
        val e = aplicar(EstadoPartido(puntos = listOf(24, 24)), Accion.Punto(0))
        assertNull(ReglasVoley.ganadorSet(e)) // 25–24 sigue
        // CerrarSet without a set winner is refused.
        assertEquals(e, aplicar(e, Accion.CerrarSet))
        assertEquals(1, ReglasVoley.ganadorSet(EstadoPartido(puntos = listOf(23, 25))))
        // 26–24 is a win for team 0.
        val ganado = aplicar(e, Accion.Punto(0))
        assertEquals(0, ReglasVoley.ganadorSet(ganado))
        val cerrado = aplicar(ganado, Accion.CerrarSet)
        assertEquals(listOf(1, 0), cerrado.sets)
        assertEquals(listOf(listOf(26, 24)), cerrado.parciales)
        assertTrue(cerrado.esperandoSet)
        assertNull(cerrado.saque)
        // While esperandoSet is true, points, subtractions, serve changes, closes and timeouts all
        // leave the state unchanged.
        for (a in listOf(Accion.Punto(1), Accion.Restar(0), Accion.CambiarSaque, Accion.CerrarSet, Accion.TiempoMuerto(0, 1))) {
            assertEquals(cerrado, aplicar(cerrado, a))
        }
        // EmpezarSet resets the points and the timeouts used, here [2, 1] to [0, 0]; with one
        // parcial recorded, numeroSet gives 2.
        val nuevo = aplicar(cerrado.copy(tiempos = listOf(2, 1)), Accion.EmpezarSet)
        assertEquals(listOf(0, 0), nuevo.puntos)
        assertEquals(listOf(0, 0), nuevo.tiempos)
        assertFalse(nuevo.esperandoSet)
        assertEquals(2, ReglasVoley.numeroSet(nuevo))
        // EmpezarSet during play is refused.
        assertEquals(nuevo, aplicar(nuevo, Accion.EmpezarSet))
    }

    @Test
    fun tieBreakA15SoloEnElSetDecisivoYFinDelPartido() {
        // Best of 5 at 2–1 in the fourth set plays to 25, so 15–13 wins nothing; best of 3 at 1–1
        // in the third plays to 15.
        assertEquals(25, ReglasVoley.metaSet(EstadoPartido(mejorDe = 5, sets = listOf(2, 1), parciales = sets(3))))
        assertNull(ReglasVoley.ganadorSet(EstadoPartido(mejorDe = 5, puntos = listOf(15, 13), parciales = sets(3))))
        assertEquals(15, ReglasVoley.metaSet(EstadoPartido(mejorDe = 3, sets = listOf(1, 1), parciales = sets(2))))
        // At 2–2 in the fifth set the tie-break goes to 15. 14–13 is a set point for team 0. One
        // more point and a close give 3–2 and end the match without waiting for a new set, after
        // which every action is refused.
        val decisivo = EstadoPartido(mejorDe = 5, puntos = listOf(14, 13), sets = listOf(2, 2), parciales = sets(4))
        assertTrue(ReglasVoley.esTieBreak(decisivo))
        assertEquals(0, ReglasVoley.puntoDeSet(decisivo))
        val fin = aplicar(aplicar(decisivo, Accion.Punto(0)), Accion.CerrarSet)
        assertEquals(listOf(3, 2), fin.sets)
        assertTrue(ReglasVoley.terminado(fin))
        assertEquals(0, ReglasVoley.ganadorPartido(fin))
        assertFalse(fin.esperandoSet)
        assertEquals(fin, aplicar(fin, Accion.EmpezarSet))
        assertEquals(fin, aplicar(fin, Accion.Punto(1)))
        // mejorDe 3: dos sets bastan; mejorDe 5: no.
        val dos = EstadoPartido(mejorDe = 3, puntos = listOf(25, 10), sets = listOf(1, 0), parciales = sets(1))
        assertTrue(ReglasVoley.terminado(aplicar(dos, Accion.CerrarSet)))
        assertFalse(ReglasVoley.terminado(aplicar(dos.copy(mejorDe = 5), Accion.CerrarSet)))
    }

    @Test
    fun dosTiemposMuertosPorSetQueVuelvenConElSetNuevo() {
        // TiempoMuerto takes the team and a start time in ms; it counts the timeout for that team
        // and records both as the active one.
        var e = aplicar(EstadoPartido(), Accion.TiempoMuerto(0, 1000), ab)
        assertEquals(listOf(1, 0), e.tiempos)
        assertEquals(0, e.tiempoMuerto)
        assertEquals(1000L, e.tiempoMuertoDesde)
        // A second timeout for team 0 after removing the first brings its count to 2. A third is
        // refused, while team 1 can still call one.
        e = aplicar(aplicar(e, Accion.QuitarTiempoMuerto), Accion.TiempoMuerto(0, 2000))
        assertEquals(e, aplicar(e, Accion.TiempoMuerto(0, 3000)))
        assertEquals(listOf(2, 1), aplicar(e, Accion.TiempoMuerto(1, 3000)).tiempos)
        // Closing the set clears the active timeout, and the next set gives each team its timeouts
        // back.
        e = aplicar(e.copy(puntos = listOf(25, 3)), Accion.CerrarSet)
        assertNull(e.tiempoMuerto)
        e = aplicar(e, Accion.EmpezarSet)
        assertTrue(ReglasVoley.puedeTiempoMuerto(e, 0))
        assertEquals(listOf(1, 0), aplicar(e, Accion.TiempoMuerto(0, 9)).tiempos)
    }

    @Test
    fun deshacerNoRecuperaElQuitarTiempoYTieneFondoAcotado() {
        val p = Partido(EstadoPartido())
        // Subtracting at 0 is refused, returns false and leaves nothing to undo.
        assertFalse(p.aplicar(Accion.Restar(0), ab))
        assertFalse(p.puedeDeshacer)
        p.aplicar(Accion.Punto(0), ab)
        p.aplicar(Accion.TiempoMuerto(1, 5), ab)
        assertTrue(p.aplicar(Accion.QuitarTiempoMuerto, ab))
        // QuitarTiempoMuerto is not recorded, so undo goes back past the timeout itself to the
        // state with one point and no timeouts.
        assertTrue(p.deshacer()) // deshace el tiempo muerto, no el quitarlo
        assertEquals(listOf(0, 0), p.estado.tiempos)
        assertNull(p.estado.tiempoMuerto)
        assertEquals(listOf(1, 0), p.estado.puntos)
        assertTrue(p.deshacer())
        assertEquals(EstadoPartido(), p.estado)
        assertFalse(p.deshacer())

        // With maxHistorial = 3, five points keep only the last three undos, so the score stops at
        // 5 − 3 = 2.
        val corto = Partido(EstadoPartido(), maxHistorial = 3)
        repeat(5) { corto.aplicar(Accion.Punto(0), ab) }
        repeat(3) { assertTrue(corto.deshacer()) }
        assertFalse(corto.deshacer())
        assertEquals(listOf(2, 0), corto.estado.puntos)
    }
}
