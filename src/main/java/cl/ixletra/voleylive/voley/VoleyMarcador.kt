/*
 * Builds the generic scoreboard data from a volleyball match state, deriving the period label, set
 * or match point tag and banner through ReglasVoley. The banner shows a running timeout first,
 * otherwise the last closed set while the next one is pending. Once the match is won, serve and
 * banner are dropped and the set scores are passed instead.
 */
package cl.ixletra.voleylive.voley

import cl.ixletra.voleylive.marcador.BannerMarcador
import cl.ixletra.voleylive.marcador.DatosMarcador
import cl.ixletra.voleylive.marcador.EquipoMarcador
import cl.ixletra.voleylive.marcador.EtiquetaMarcador

/** Adaptador voleibol: reglas + contratos del marcador genérico (`marcador/`). */

/** Datos visuales del vóley para el marcador genérico. */
fun datosMarcador(e: EstadoPartido, equipos: List<EquipoMarcador>): DatosMarcador {
    val terminado = ReglasVoley.terminado(e)
    val num = ReglasVoley.numeroSet(e)
    val periodo = when {
        terminado -> "FINAL"
        ReglasVoley.esTieBreak(e) -> "SET $num · TIE-BREAK" // el set decisivo es a 15
        else -> "SET $num"
    }
    val puntoSet = ReglasVoley.puntoDeSet(e)
    val etiquetaPunto = puntoSet?.let {
        val mp = ReglasVoley.esMatchPoint(e, it)
        EtiquetaMarcador(it, if (mp) "MATCH POINT" else "SET POINT", mp)
    }
    val bannerTiempo = when {
        e.tiempoMuerto != null -> BannerMarcador(
            e.tiempoMuerto,
            "TIEMPO MUERTO",
            equipos[e.tiempoMuerto].abrev,
        )
        e.esperandoSet && e.parciales.isNotEmpty() -> {
            val p = e.parciales.last()
            // A set closes only after ganadorSet finds a winner, so the scores differ; e.g. [23,
            // 25] gives g = 1.
            val g = if (p[0] > p[1]) 0 else 1
            BannerMarcador(
                g,
                "FIN SET ${e.parciales.size}",
                "${equipos[g].abrev} ${p[g]}–${p[1 - g]}",
            )
        }
        else -> null
    }
    return DatosMarcador(
        periodo,
        equipos,
        e.puntos,
        e.sets,
        e.saque.takeIf { !e.esperandoSet && !terminado },
        etiquetaPunto,
        bannerTiempo.takeIf { !terminado },
        e.parciales.takeIf { terminado },
    )
}
