package cl.ixletra.voleylive.marcador

/** Una etiqueta del marcador. */
data class EtiquetaMarcador(
    /** Equipo al que pertenece. */
    val equipo: Int,
    /** Texto de la etiqueta. */
    val texto: String,
    /** Si la etiqueta se destaca como urgente. */
    val urgente: Boolean,
)
