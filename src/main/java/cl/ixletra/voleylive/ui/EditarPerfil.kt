package cl.ixletra.voleylive.ui

import cl.ixletra.voleylive.diseno.Perfil

/** Entrega el perfil elegido a alEditar. */
class EditarPerfil(
    private val alEditar: (Perfil) -> Unit,
    private val perfil: Perfil,
) : () -> Unit {
    /**
     * Each invoke passes the same stored profile to alEditar, once per click.
     */
    override fun invoke() {
        alEditar(perfil)
    }
}
