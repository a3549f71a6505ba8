/*
 * Builds and parses the one-line JSON messages exchanged between the scoreboard and the phone,
 * plus the text carried by the QR code. Every message has a "t" field, which tipo reads so the
 * receiver can dispatch. The phone opens with hola, the scoreboard answers through validarHola
 * with ok (carrying logos) or error, and ping/pong keep the link alive. After that,
 * estado/leerEstado carry the full match state to the phone, and comando/leerComando carry the
 * phone's commands back. Each writer has a reader on the other side that must use the same keys.
 */
package cl.ixletra.voleylive.remoto

import cl.ixletra.voleylive.voley.Accion
import cl.ixletra.voleylive.voley.EstadoPartido
import org.json.JSONArray
import org.json.JSONObject

/**
 * Los mensajes entre el marcador y el celular: cada mensaje, una línea JSON.
 * Todo esto es puro (ni red ni android.*).
 */
object Protocolo {
    const val PUERTO = 47800
    /** Tipo de servicio mDNS: lo que el celular busca en la red. */
    const val TIPO_NSD = "_voleylive._tcp."
    const val INTERVALO_PING_MS = 3_000L
    const val TIMEOUT_MS = 10_000

    // ------------------------------------------------------------ establecer

    fun hola(codigo: String): String =
        JSONObject().put("t", "hola").put("codigo", codigo).toString()

    /**
     * A fixed literal, equivalent to the JSON object with t set to ping, so tipo on the other side
     * returns "ping".
     */
    fun ping(): String = """{"t":"ping"}"""

    fun pong(): String = """{"t":"pong"}"""

    fun error(motivo: ResultadoHola): String =
        JSONObject().put("t", "error").put("motivo", motivo.name).toString()

    /**
     * Vamos dentro. Lleva los logos de los equipos; una entrada es null si ese
     * equipo no tiene logo.
     */
    fun ok(logos: List<String?>): String = JSONObject().put("t", "ok")
        .put("logos", JSONArray().also { a -> logos.forEach { a.put(it ?: JSONObject.NULL) } })
        .toString()

    /** Qué tipo de línea es. null si no se entiende o no lo trae. */
    fun tipo(linea: String): String? = try {
        // A missing or empty "t" becomes null. A line that is not a JSON object throws and is
        // caught below.
        JSONObject(linea).optString("t", "").ifEmpty { null }
    } catch (e: Exception) {
        null
    }

    /** Lo que el marcador le responde a un [hola]. */
    fun validarHola(linea: String, codigo: String, ocupado: Boolean): ResultadoHola = try {
        val obj = JSONObject(linea)
        // The checks run in order: message type, then code, then busy. A wrong code is reported as
        // CODIGO_INCORRECTO even while another phone is connected, and OCUPADO is returned only
        // for a correct code.
        when {
            obj.optString("t") != "hola" -> ResultadoHola.INVALIDO
            obj.optString("codigo") != codigo -> ResultadoHola.CODIGO_INCORRECTO
            ocupado -> ResultadoHola.OCUPADO
            else -> ResultadoHola.OK
        }
    } catch (e: Exception) {
        // Any parse failure, such as a truncated line, is answered as INVALIDO.
        ResultadoHola.INVALIDO
    }

    /** Por qué no nos dejaron entrar, leído del lado del celular. */
    fun leerError(linea: String): ResultadoHola =
        runCatching { ResultadoHola.valueOf(JSONObject(linea).getString("motivo")) }
            .getOrDefault(ResultadoHola.INVALIDO)

    /** Los logos de un mensaje [ok]; sin el campo, dos null. */
    fun leerLogos(linea: String): List<String?> {
        // Unlike tipo, this does not catch exceptions, so a malformed line throws. Without the
        // array it assumes two teams and returns one null per team.
        val a = JSONObject(linea).optJSONArray("logos") ?: return listOf(null, null)
        // JSON nulls written by ok as JSONObject.NULL come back as Kotlin null, so a team's
        // position in the list is preserved.
        return List(a.length()) { if (a.isNull(it)) null else a.getString(it) }
    }

    // -------------------------------------------------------------- al celular

    private fun JSONArray.conInts(l: List<Int>) = apply { l.forEach(::put) }
    /**
     * getInt throws on an entry that is not numeric, so a bad array fails the whole leerEstado.
     */
    private fun JSONArray.aInts(): List<Int> = List(length()) { getInt(it) }

    /**
     * Nullable ints are written as -1 and ultima as JSON null, and leerEstado reverses this. For
     * example, saque null becomes -1 and is read back as null, while saque 1 stays 1.
     */
    fun estado(e: EstadoRemoto): String {
        val p = e.partido
        val partido = JSONObject()
            .put("mejorDe", p.mejorDe)
            .put("puntos", JSONArray().conInts(p.puntos))
            .put("sets", JSONArray().conInts(p.sets))
            .put("parciales", JSONArray().also { a -> p.parciales.forEach { a.put(JSONArray().conInts(it)) } })
            .put("saque", p.saque ?: -1)
            .put("tiempos", JSONArray().conInts(p.tiempos))
            .put("tiempoMuerto", p.tiempoMuerto ?: -1)
            .put("esperandoSet", p.esperandoSet)
            .put("ultima", p.ultima ?: JSONObject.NULL)
        // The broadcast state is sent as an enum name, so both sides must share EstadoTransmision.
        return JSONObject().put("t", "estado")
            .put("partido", partido)
            .put("equipos", JSONArray().also { a ->
                e.equipos.forEach {
                    a.put(JSONObject().put("nombre", it.nombre).put("abrev", it.abrev).put("color", it.color))
                }
            })
            .put("transmision", e.transmision.name)
            .put("segundos", e.segundos)
            .put("perfil", e.perfil)
            .put("capas", JSONArray().also { a ->
                e.capas.forEach {
                    a.put(
                        JSONObject().put("id", it.id).put("nombre", it.nombre)
                            .put("pos", it.posicion).put("visible", it.visible),
                    )
                }
            })
            .put("puedeDeshacer", e.puedeDeshacer)
            .toString()
    }

    /**
     * All fields use strict getters and nothing is caught, so a missing or mistyped key throws to
     * the caller. The keys must stay in step with estado.
     */
    fun leerEstado(linea: String): EstadoRemoto {
        val obj = JSONObject(linea)
        val p = obj.getJSONObject("partido")
        // An array of arrays, one inner list of points per finished set.
        val part = p.getJSONArray("parciales")
        return EstadoRemoto(
            partido = EstadoPartido(
                mejorDe = p.getInt("mejorDe"),
                puntos = p.getJSONArray("puntos").aInts(),
                sets = p.getJSONArray("sets").aInts(),
                parciales = List(part.length()) { part.getJSONArray(it).aInts() },
                saque = p.getInt("saque").takeIf { it >= 0 },
                tiempos = p.getJSONArray("tiempos").aInts(),
                tiempoMuerto = p.getInt("tiempoMuerto").takeIf { it >= 0 },
                esperandoSet = p.getBoolean("esperandoSet"),
                ultima = if (p.isNull("ultima")) null else p.getString("ultima"),
            ),
            equipos = obj.getJSONArray("equipos").let { a ->
                List(a.length()) {
                    val o = a.getJSONObject(it)
                    // The constructor arguments are positional: nombre, abrev, color, in that
                    // order.
                    EquipoRemoto(o.getString("nombre"), o.getString("abrev"), o.getInt("color"))
                }
            },
            transmision = EstadoTransmision.valueOf(obj.getString("transmision")),
            segundos = obj.getLong("segundos"),
            perfil = obj.getString("perfil"),
            capas = obj.getJSONArray("capas").let { a ->
                List(a.length()) {
                    val o = a.getJSONObject(it)
                    // The "pos" key is the one estado fills from posicion.
                    CapaRemota(o.getString("id"), o.getString("nombre"), o.getString("pos"), o.getBoolean("visible"))
                }
            },
            puedeDeshacer = obj.getBoolean("puedeDeshacer"),
        )
    }

    // -------------------------------------------------------------- al marcador

    fun comando(c: Comando): String {
        // Every command shares t=cmd and names its action in "a". Only team actions add "eq".
        val obj = JSONObject().put("t", "cmd")
        when (c) {
            is Comando.Partido -> {
                // These action names must match the strings leerComando accepts, or the scoreboard
                // drops the command.
                when (val a = c.accion) {
                    is Accion.Punto -> obj.put("a", "punto").put("eq", a.eq)
                    is Accion.Restar -> obj.put("a", "restar").put("eq", a.eq)
                    is Accion.TiempoMuerto -> obj.put("a", "tiempo").put("eq", a.eq)
                    Accion.QuitarTiempoMuerto -> obj.put("a", "quitarTiempo")
                    Accion.CambiarSaque -> obj.put("a", "saque")
                    Accion.CerrarSet -> obj.put("a", "cerrarSet")
                    Accion.EmpezarSet -> obj.put("a", "empezarSet")
                }
            }

            is Comando.Capa -> obj.put("a", "capa").put("id", c.id).put("visible", c.visible)
            Comando.Deshacer -> obj.put("a", "deshacer")
        }
        return obj.toString()
    }

    /**
     * Lee un comando del celular. Devuelve null si no entendemos qué pide o si
     * el equipo no es 0 ni 1.
     */
    fun leerComando(linea: String, ahora: Long): Comando? = try {
        val obj = JSONObject(linea)
        // A well-formed message of another type, such as a ping, yields null rather than a
        // command.
        if (obj.getString("t") != "cmd") {
            null
        } else {
            // A missing eq becomes -1, so a team action without a team is rejected by the helper
            // below.
            val eq = obj.optInt("eq", -1)
            // For example, "punto" with eq 1 gives Partido(Punto(1)), while eq 2 gives null.
            fun equipo(build: (Int) -> Accion): Comando.Partido? =
                if (eq == 0 || eq == 1) Comando.Partido(build(eq)) else null

            // The time-out timestamp is the receiver's ahora, not a value sent by the phone.
            when (obj.getString("a")) {
                "punto" -> equipo { Accion.Punto(it) }
                "restar" -> equipo { Accion.Restar(it) }
                "tiempo" -> equipo { Accion.TiempoMuerto(it, ahora) }
                "quitarTiempo" -> Comando.Partido(Accion.QuitarTiempoMuerto)
                "saque" -> Comando.Partido(Accion.CambiarSaque)
                "cerrarSet" -> Comando.Partido(Accion.CerrarSet)
                "empezarSet" -> Comando.Partido(Accion.EmpezarSet)
                "capa" -> Comando.Capa(obj.getString("id"), obj.getBoolean("visible"))
                "deshacer" -> Comando.Deshacer
                else -> null
            }
        }
    } catch (e: Exception) {
        // Invalid JSON, or a missing "t", "a", "id" or "visible", ends here as null.
        null
    }

    // ----------------------------------------------------------- texto del QR

    /** Lo que el QR lleva: IP, puerto y código del marcador. */
    fun textoQr(d: DestinoQr): String =
        "voleylive://${d.ip}:${d.puerto}/${d.codigo}"

    fun leerQr(s: String): DestinoQr? {
        // The trimmed text must match exactly. The host is dotted digits only, with no octet range
        // check, and the code must be exactly six digits.
        val m = Regex("""^voleylive://([0-9.]+):(\d{1,5})/(\d{6})$""").find(s.trim())
            ?: return null
        val puerto = m.groupValues[2].toInt()
        // The regex allows up to five digits, so a port like 99999 matches but is rejected here. A
        // port of 47800 passes.
        if (puerto !in 1..65535) return null
        return DestinoQr(m.groupValues[1], puerto, m.groupValues[3])
    }
}
