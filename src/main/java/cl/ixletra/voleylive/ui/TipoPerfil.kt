/*
 * Maps a grid index to the content type of the profile there.
 */
package cl.ixletra.voleylive.ui

import cl.ixletra.voleylive.diseno.Perfil

class TipoPerfil(private val contentType: (Perfil) -> Any?, private val items: List<Perfil>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
