package cl.ixletra.voleylive.marcador

/**
 * Snapshot of the scoreboard; puntos and periodosGanados are read by the same team index as
 * equipos.
 */
data class DatosMarcador(
    val etiquetaPeriodo: String,        // "Cuarto 1°" / "Set 2"
    val equipos: List<EquipoMarcador>,
    val puntos: List<Int>,              // marcador del período actual
    val periodosGanados: List<Int>,     // períodos ganados por equipo
    val posesion: Int?,                 // índice equipo con posesión
    val etiqueta: EtiquetaMarcador? = null,
    val banner: BannerMarcador? = null,
    val parciales: List<List<Int>>? = null, // por período [E1, E2]; null = ocultar
)
