package cl.ixletra.voleylive.voley

/**
 * Motor de reglas del vóley indoor, puro y sin Android: meta de puntos,
 * set point / match point, tie‑break a 15, tiempos muertos y saque
 * automático al equipo que anota (config `SAQUE_AUTOMATICO`).
 *
 * Sets a 25 con diferencia de ≥ 2 y set decisivo a 15.
 */
object ReglasVoley {

    // --- CONFIGURACIÓN ---
    const val PUNTOS_SET = 25
    const val PUNTOS_TIE_BREAK = 15
    /**
     * A set needs a lead of at least two, so 25–24 keeps playing and 26–24 closes it.
     */
    const val DIFERENCIA = 2
    const val MAX_TIEMPOS = 2
    const val DURACION_TIEMPO_MUERTO_MS = 30_000L
    /** El saque cambia solo al equipo que anota el punto. */
    const val SAQUE_AUTOMATICO = true

    /** Sets para ganar el partido: 2/3, 3/5, 4/7, 5/9... -> mejorDe/2 + 1. */
    fun setsParaGanar(e: EstadoPartido): Int = e.mejorDe / 2 + 1

    /** Set que se está jugando (1-based), derivado de la longitud de `parciales`. */
    fun numeroSet(e: EstadoPartido): Int =
        if (e.esperandoSet || terminado(e)) e.parciales.size else e.parciales.size + 1

    /** El set en juego es el decisivo (tie‑break a 15)? Se deriva de mejorDe y
     *  el número de set. */
    fun esTieBreak(e: EstadoPartido): Boolean = numeroSet(e) == e.mejorDe

    /** Meta de puntos del set en juego. */
    fun metaSet(e: EstadoPartido): Int = if (esTieBreak(e)) PUNTOS_TIE_BREAK else PUNTOS_SET

    /** El partido ya tiene ganador (alguien llegó a los sets necesarios). */
    fun terminado(e: EstadoPartido): Boolean = e.sets.any { it >= setsParaGanar(e) }

    /** Índice del ganador del partido, o null si sigue en juego / en pausa. */
    fun ganadorPartido(e: EstadoPartido): Int? =
        e.sets.indexOfFirst { it >= setsParaGanar(e) }.takeIf { it >= 0 }

    /** Equipo que ganó el set en curso, o null. Solo durante el set en vivo. */
    fun ganadorSet(e: EstadoPartido): Int? {
        // The last score stays in puntos between sets and after the match, so it must not be read
        // as a new set win.
        if (e.esperandoSet || terminado(e)) return null
        val meta = metaSet(e)
        // The two-point lead means at most one team can qualify, so the order of checking does not
        // matter.
        return (0..1).firstOrNull { gana(e.puntos[it], e.puntos[1 - it], meta) }
    }

    /** Equipo en set point / match point: con un punto más ganaría el set
     *  (llega a la meta con la diferencia necesaria). */
    fun puntoDeSet(e: EstadoPartido): Int? {
        if (e.esperandoSet || terminado(e) || ganadorSet(e) != null) return null
        val meta = metaSet(e)
        // Tries one extra point per team. At 24–23 toward 25, team 0 would win at 25–23; at 24–24
        // neither team would.
        return (0..1).firstOrNull { gana(e.puntos[it] + 1, e.puntos[1 - it], meta) }
    }

    /** Si el equipo [eq] gana un set más, gana el partido. */
    fun esMatchPoint(e: EstadoPartido, eq: Int): Boolean =
        e.sets[eq] + 1 >= setsParaGanar(e)

    /**
     * Allowed only during a live set. The count is per set because EmpezarSet resets tiempos to
     * zero.
     */
    fun puedeTiempoMuerto(e: EstadoPartido, eq: Int): Boolean =
        !e.esperandoSet && !terminado(e) && e.tiempos[eq] < MAX_TIEMPOS

    /** Copia con la posición [i] reemplazada. */
    private fun List<Int>.con(i: Int, v: Int): List<Int> = toMutableList().also { it[i] = v }

    /**
     * Aplica una [Accion] y devuelve el estado siguiente (función pura, inmutable).
     * [abrev] = nombres cortos de los equipos, para la etiqueta del historial.
     */
    fun aplicar(e: EstadoPartido, a: Accion, abrev: List<String> = listOf("LOC", "VIS")): EstadoPartido {
        // Points, subtractions and serve changes are ignored between sets and after the match, and
        // the same state is returned.
        val activo = !e.esperandoSet && !terminado(e)
        return when (a) {
            is Accion.Punto -> if (!activo) e else e.copy(
                puntos = e.puntos.con(a.eq, e.puntos[a.eq] + 1),
                saque = if (SAQUE_AUTOMATICO) a.eq else e.saque,
                ultima = "+1 ${abrev[a.eq]}",
            )
            is Accion.Restar -> if (!activo || e.puntos[a.eq] == 0) e else e.copy(
                puntos = e.puntos.con(a.eq, e.puntos[a.eq] - 1),
                ultima = "−1 ${abrev[a.eq]}",
            )
            Accion.CambiarSaque -> if (!activo) e else {
                // With no server yet, the first change goes to team 0; after that it alternates.
                val nuevo = if (e.saque == null) 0 else 1 - e.saque
                e.copy(saque = nuevo, ultima = "Saque a ${abrev[nuevo]}")
            }
            is Accion.TiempoMuerto -> if (!puedeTiempoMuerto(e, a.eq)) e else e.copy(
                tiempos = e.tiempos.con(a.eq, e.tiempos[a.eq] + 1),
                tiempoMuerto = a.eq,
                tiempoMuertoDesde = a.ahora,
                ultima = "Tiempo muerto ${abrev[a.eq]}",
            )
            // Allowed even when the set is not live, so a running timeout can always be dismissed.
            Accion.QuitarTiempoMuerto ->
                // Quitar el tiempo muerto NO registra historial (ver registraEnHistorial).
                if (e.tiempoMuerto == null) e else e.copy(tiempoMuerto = null)
            // Cerrar el set: acredita el set, guarda los parciales, limpia saque y
            // tiempo muerto y queda esperando.
            Accion.CerrarSet -> {
                // Without a set winner nothing changes. This also blocks closing twice, since
                // ganadorSet is null while waiting.
                val g = ganadorSet(e) ?: return e
                // Read before parciales grows, so it is the number of the set being closed.
                val num = numeroSet(e)
                val nuevosSets = e.sets.con(g, e.sets[g] + 1)
                // Puntos are kept so the final score stays visible. When the match is won,
                // esperandoSet stays false and terminado takes over.
                e.copy(
                    sets = nuevosSets,
                    parciales = e.parciales + listOf(e.puntos),
                    saque = null,
                    tiempoMuerto = null,
                    esperandoSet = nuevosSets[g] < setsParaGanar(e), // false si ganó el partido
                    ultima = "Cerrar set $num",
                )
            }
            // Empezar el siguiente set: limpia puntos/saque/tiempos, el conteo reanuda.
            Accion.EmpezarSet -> if (!e.esperandoSet) e else e.copy(
                puntos = listOf(0, 0),
                saque = null,
                tiempos = listOf(0, 0),
                esperandoSet = false,
                ultima = "Empezar set ${e.parciales.size + 1}",
            )
        }
    }

    /** Todas las acciones se registran en el historial excepto quitar el
     *  tiempo muerto. */
    fun registraEnHistorial(a: Accion): Boolean = a != Accion.QuitarTiempoMuerto

    /**
     * With meta 25, 25–23 wins and 25–24 does not; with meta 15, 16–14 wins.
     */
    private fun gana(a: Int, b: Int, meta: Int): Boolean =
        a >= meta && (a - b) >= DIFERENCIA
}
