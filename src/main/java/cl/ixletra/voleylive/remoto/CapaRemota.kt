package cl.ixletra.voleylive.remoto

/** Estado de una capa: id, nombre, posición y si está visible. */
data class CapaRemota(
    val id: String,
    val nombre: String,
    val posicion: String,
    val visible: Boolean,
)
