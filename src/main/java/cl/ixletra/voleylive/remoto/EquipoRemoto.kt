package cl.ixletra.voleylive.remoto

/** Equipo: nombre, abreviatura y color. */
data class EquipoRemoto(
    val nombre: String,
    val abrev: String,
    val color: Int,
)
