package cl.ixletra.voleylive.ui

import androidx.compose.runtime.MutableState
import cl.ixletra.voleylive.Sesion
import cl.ixletra.voleylive.diseno.Perfil

/** Marca el perfil como en uso y lo guarda en la sesión. */
class AlSeleccionarPerfil(
    private val perfil: Perfil,
    private val enUso: MutableState<String>,
) : () -> Unit {
    /**
     * The state write redraws the grid's in-use border, and Sesion.perfilId keeps the same id.
     */
    override fun invoke() {
        enUso.value = perfil.id
        Sesion.perfilId = perfil.id
    }
}
