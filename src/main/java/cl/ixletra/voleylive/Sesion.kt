/*
 * A mutable singleton. Its fields start as two teams colored from PALETA_EQUIPOS entries 6 and 0,
 * mejorDe 5, the default profile id and HD1080, and any caller can reassign them.
 */
package cl.ixletra.voleylive

import cl.ixletra.voleylive.diseno.Perfil
import cl.ixletra.voleylive.modelo.Equipo
import cl.ixletra.voleylive.modelo.PALETA_EQUIPOS
import cl.ixletra.voleylive.stream.Calidad

/** Estado en memoria de la sesion actual, compartido entre pantallas. */
object Sesion {
    var equipos: List<Equipo> = listOf(
        Equipo(color = PALETA_EQUIPOS[6]),
        Equipo(color = PALETA_EQUIPOS[0]),
    )
    var mejorDe: Int = 5
    var perfilId: String = Perfil.ID_PREDETERMINADO
    var calidad: Calidad = Calidad.HD1080
    var clave: String = ""
    var recordar: Boolean = true
}
