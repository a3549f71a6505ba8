package cl.ixletra.voleylive.voley

// Estado del partido
data class EstadoPartido(
    val mejorDe: Int = 5,
    val puntos: List<Int> = listOf(0, 0),
    val sets: List<Int> = listOf(0, 0),
    val parciales: List<List<Int>> = emptyList(), // histórico por set
    val saque: Int? = null, // qué equipo saca, null por defecto
    val tiempos: List<Int> = listOf(0, 0),
    val tiempoMuerto: Int? = null, // qué equipo tiene TM
    val tiempoMuertoDesde: Long = 0L, // instante de inicio del TM
    val esperandoSet: Boolean = false, // a la espera de empezar set
    val ultima: String? = null, // última acción
)
