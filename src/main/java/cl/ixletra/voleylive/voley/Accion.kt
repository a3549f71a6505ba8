/*
 * Defines the closed set of actions that Partido hands to ReglasVoley.aplicar, together with the
 * current EstadoPartido, to compute the next state.
 */
package cl.ixletra.voleylive.voley

// Acciones sobre el estado
sealed class Accion {
    data class Punto(val eq: Int) : Accion()
    data class Restar(val eq: Int) : Accion()
    object CerrarSet : Accion()
    object EmpezarSet : Accion()
    data class TiempoMuerto(val eq: Int, val ahora: Long) : Accion()
    object QuitarTiempoMuerto : Accion()
    object CambiarSaque : Accion()
}
