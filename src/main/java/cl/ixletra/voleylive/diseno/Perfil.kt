/*
 * Describes one design profile: each new profile gets a random UUID id unless one is given, and a
 * fixed id marks the built-in default.
 */
package cl.ixletra.voleylive.diseno

import cl.ixletra.voleylive.marcador.Plantilla
import java.util.UUID

data class Perfil(
    val id: String = UUID.randomUUID().toString(),
    val nombre: String,
    val plantilla: Plantilla = Plantilla.CLASICO,
    val fondo: String? = null,
    val acento: Int = 0xFFFFC400.toInt(),
    val texto: Int = 0xFFFFFFFF.toInt(),
    val capas: List<Capa> = emptyList()
) {
    /**
     * Compares only the id, so any copy of the default keeps this flag.
     */
    val esPredeterminado get() = id == ID_PREDETERMINADO
    companion object {
        const val ID_PREDETERMINADO = "predeterminado"
        val PREDETERMINADO = Perfil(ID_PREDETERMINADO, "Sin diseño (predeterminado)")
    }
}
