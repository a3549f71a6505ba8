package cl.ixletra.voleylive.marcador

/** Banner que se muestra sobre el marcador. */
data class BannerMarcador(
    val equipo: Int?,      // índice del equipo al que corresponde; null = informativo
    val titulo: String,
    val texto: String,
)
