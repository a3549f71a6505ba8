/*
 * Groups the match state, teams, duration in milliseconds and Calidad that Pantalla.Fin carries.
 */
package cl.ixletra.voleylive

import cl.ixletra.voleylive.modelo.Equipo
import cl.ixletra.voleylive.stream.Calidad
import cl.ixletra.voleylive.voley.EstadoPartido

data class Resumen(
    val partido: EstadoPartido,
    val equipos: List<Equipo>,
    val duracionMs: Long,
    val calidad: Calidad,
)
