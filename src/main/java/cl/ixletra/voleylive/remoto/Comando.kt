package cl.ixletra.voleylive.remoto

import cl.ixletra.voleylive.voley.Accion

/** Órdenes del control remoto. */
sealed class Comando {
    data class Partido(val accion: Accion) : Comando()

    /**
     * Carries no data, so one shared instance serves every undo.
     */
    object Deshacer : Comando()

    /** Mostrar u ocultar una capa por su id. */
    data class Capa(val id: String, val visible: Boolean) : Comando()
}
