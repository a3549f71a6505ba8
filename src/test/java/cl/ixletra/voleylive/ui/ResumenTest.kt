/*
 * Checks the summary shown when a broadcast is stopped. Each test goes live, scores by clicking
 * the team buttons and stops through the confirmation dialog. It then checks the text of the end
 * screen. For the duration, final() reads the summary out of the activity's delegated pantalla
 * state by reflection and casts it to Pantalla.Fin, so it throws if any other screen is showing.
 */
package cl.ixletra.voleylive.ui

import androidx.compose.runtime.State
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cl.ixletra.voleylive.Pantalla
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class ResumenTest : PruebaTransmisor() {
    /**
     * Returns the time taken just before going live; the one-second sleep before it makes a
     * duration counted from opening the screen at least 1000 ms longer than one counted from going
     * live.
     */
    private fun abrirYSalirEnVivo(): Long {
        aTransmision()
        // La duración cuenta desde que sale en vivo, no desde que se abrió la pantalla.
        Thread.sleep(1_000)
        val alTransmitir = System.currentTimeMillis()
        enVivo()
        return alTransmitir
    }

    // El resumen que TransmisorActivity muestra (su estado Pantalla.Fin).
    private fun final() = (ReflectionHelpers.getField<State<Pantalla>>(rule.activity, "pantalla\$delegate").value as Pantalla.Fin).resumen

    /**
     * Interleaves the clicks so the lead stays small and no set ends early. For (25, 20), AGU only
     * reaches 25 on the last pass, when HAL already has 20. For (3, 1), the order is AGU, HAL,
     * AGU, AGU.
     */
    private fun puntos(agu: Int, hal: Int) = repeat(maxOf(agu, hal)) {
        if (it < agu) clic("AGU")
        if (it < hal) clic("HAL")
    }

    /**
     * "Detener" labels both the bar button and the dialog's confirm button; onLast takes the later
     * node in the tree, which the tests treat as the dialog's.
     */
    private fun detenerEnElDialogo() = rule.onAllNodesWithText("Detener").onLast().performClick()

    @Test
    fun detenerAlTerminarMuestraAlGanadorYSusTresSets() {
        abrirYSalirEnVivo()
        // AGU wins each set 25–hal. After the first, "Empezar set n" must be clicked because play
        // waits between sets. Each close needs its confirming "Cerrar set". The match only ends
        // after the third win, so no SET 4 appears.
        listOf(20, 18, 10).forEachIndexed { i, hal ->
            if (i > 0) clic("Empezar set ${i + 1}")
            puntos(25, hal)
            clic("Cerrar set ${i + 1}")
            clic("Cerrar set")
        }
        rule.onNodeWithText("Partido terminado").assertExists()
        // With the match over, the back press opens the same stop dialog that the Detener button
        // opens.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        detenerEnElDialogo()
        rule.onNodeWithText("PARTIDO FINALIZADO").assertExists()
        rule.onNodeWithText("Águilas").assertExists()
        listOf("SET 1", "SET 2", "SET 3", "20", "18", "10").forEach { rule.onNodeWithText(it).assertExists() }
        assertTrue(!existe("SET 4") && existe("3"))
    }

    @Test
    fun detenerAMitadDeSetMuestraElSetEnCursoYLaDuracionDesdeQueSalioEnVivo() {
        val alTransmitir = abrirYSalirEnVivo()
        val enVivo = System.currentTimeMillis()
        puntos(3, 1)
        Thread.sleep(200)
        val alDetener = System.currentTimeMillis()
        clic("Detener")
        rule.onNodeWithText("¿Detener la transmisión?").assertExists()
        detenerEnElDialogo()
        rule.onNodeWithText("Resultado al detener").assertExists()
        rule.onNodeWithText("SET 1 (en curso)").assertExists()
        assertTrue(!existe("Ganó"))
        // The lower bound, going live to stopping, includes the 200 ms sleep. The upper bound runs
        // from just before going live to now. Counting from when the screen opened would add the
        // extra 1000 ms and overshoot the upper bound.
        assertTrue(final().duracionMs in (alDetener - enVivo)..(System.currentTimeMillis() - alTransmitir))
        // A run of a few seconds rounds down to zero whole minutes.
        rule.onNodeWithText("0 min").assertExists()
        clic("Nueva transmisión")
        rule.onNodeWithText("Diseño").assertExists()
    }
}
