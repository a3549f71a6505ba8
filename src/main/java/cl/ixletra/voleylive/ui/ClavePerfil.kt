/*
 * Maps a grid index to the key of the profile there.
 */
package cl.ixletra.voleylive.ui

import cl.ixletra.voleylive.diseno.Perfil

class ClavePerfil(private val key: (Perfil) -> Any, private val items: List<Perfil>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
