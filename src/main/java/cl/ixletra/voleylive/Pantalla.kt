/*
 * Screens in the flow. Editor carries the Perfil to edit, and Fin carries a Resumen.
 */
package cl.ixletra.voleylive

import cl.ixletra.voleylive.diseno.Perfil

sealed class Pantalla {
    object Perfiles : Pantalla()
    data class Editor(val perfil: Perfil) : Pantalla()
    object Configuracion : Pantalla()
    object Transmision : Pantalla()
    data class Fin(val resumen: Resumen) : Pantalla()
}
