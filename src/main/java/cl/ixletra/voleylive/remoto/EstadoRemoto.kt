/*
 * Data class grouping an EstadoPartido, team list, EstadoTransmision, seconds count, profile
 * string, layer list and undo flag into one value.
 */
package cl.ixletra.voleylive.remoto

import cl.ixletra.voleylive.voley.EstadoPartido

data class EstadoRemoto(
    val partido: EstadoPartido,
    val equipos: List<EquipoRemoto>,
    val transmision: EstadoTransmision,
    val segundos: Long,
    val perfil: String,
    val capas: List<CapaRemota>,
    val puedeDeshacer: Boolean
)
