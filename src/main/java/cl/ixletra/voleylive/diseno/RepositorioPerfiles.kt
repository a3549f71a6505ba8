package cl.ixletra.voleylive.diseno

import android.content.Context
import android.util.Log
import cl.ixletra.voleylive.marcador.Plantilla
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistencia local de los perfiles de diseño en filesDir/perfiles.json.
 * Si el archivo falta o viene corrupto solo queda el predeterminado.
 * La escritura va primero a un .tmp que luego se renombra sobre el archivo.
 */
class RepositorioPerfiles(private val ctx: Context) {

    private val archivo get() = File(ctx.filesDir, "perfiles.json")

    /** Todos los perfiles, arrancando SIEMPRE con el predeterminado. */
    fun listar(): List<Perfil> {
        val guardados = try {
            if (archivo.exists()) desdeJson(archivo.readText()) else emptyList()
        } catch (e: Exception) {
            // Read failures are logged, not thrown; callers still get at least the default.
            Log.e("Perfiles", "No se pudo leer perfiles.json", e); emptyList()
        }
        // Stored entries with the default id are dropped, so the default appears exactly once, and
        // always first.
        return listOf(Perfil.PREDETERMINADO) + guardados.filterNot { it.esPredeterminado }
    }

    /** Perfil por id; si falta (borrado/corrupto) devuelve el predeterminado, nunca rompe. */
    fun buscar(id: String?): Perfil = listar().firstOrNull { it.id == id } ?: Perfil.PREDETERMINADO

    fun guardar(p: Perfil) {
        if (p.esPredeterminado) return // el predeterminado nunca se persiste ni se pisa
        // The default is filtered out so it is never written to the file.
        val lista = listar().filterNot { it.esPredeterminado }.toMutableList()
        val i = lista.indexOfFirst { it.id == p.id }
        // An existing id is replaced in place, keeping the order; a new id goes last.
        if (i >= 0) lista[i] = p else lista += p
        escribir(lista)
    }

    fun eliminar(id: String) {
        if (id == Perfil.ID_PREDETERMINADO) return
        // An unknown id still rewrites the file, with the same content.
        escribir(listar().filterNot { it.esPredeterminado || it.id == id })
    }

    /** JSON completo a un .tmp y recién ahí rename sobre el bueno. */
    private fun escribir(lista: List<Perfil>) {
        // Same directory as the target, so the rename stays on one filesystem.
        val tmp = File(ctx.filesDir, "perfiles.json.tmp")
        tmp.writeText(aJson(lista))
        tmp.renameTo(archivo)
    }

    companion object {
        /** Serialización de la lista de perfiles a JSON. */
        fun aJson(lista: List<Perfil>): String {
            val arr = JSONArray()
            lista.forEach { p ->
                arr.put(JSONObject().apply {
                    put("id", p.id)
                    put("nombre", p.nombre)
                    put("plantilla", p.plantilla.name)
                    // Written as an explicit JSON null; desdeJson restores Kotlin null through
                    // isNull.
                    put("fondo", p.fondo ?: JSONObject.NULL)
                    // Colors are signed ARGB ints: the default accent 0xFFFFC400 is stored as
                    // -15360 and read back unchanged.
                    put("acento", p.acento)
                    put("texto", p.texto)
                    put("capas", JSONArray().apply {
                        p.capas.forEach { c ->
                            put(JSONObject().apply {
                                put("id", c.id); put("nombre", c.nombre); put("archivo", c.archivo)
                                put("posicion", c.posicion.name)
                                put("escala", c.escala); put("opacidad", c.opacidad)
                                put("visible", c.visibleAlIniciar)
                            })
                        }
                    })
                })
            }
            return arr.toString()
        }

        /**
         * An entry with a missing key or unknown enum name is skipped, so listar keeps the other
         * saved profiles; only text that is not a JSON array throws.
         */
        fun desdeJson(s: String): List<Perfil> {
            val arr = JSONArray(s)
            return (0 until arr.length()).mapNotNull { idx -> runCatching {
                val o = arr.getJSONObject(idx)
                Perfil(
                    id = o.getString("id"),
                    nombre = o.getString("nombre"),
                    plantilla = Plantilla.valueOf(o.getString("plantilla")),
                    fondo = if (o.isNull("fondo")) null else o.getString("fondo"),
                    acento = o.getInt("acento"),
                    texto = o.getInt("texto"),
                    capas = o.getJSONArray("capas").let {
                        (0 until it.length()).map { k -> it.getJSONObject(k) }
                    }.map { c ->
                        Capa(
                            c.getString("id"), c.getString("nombre"), c.getString("archivo"),
                            PosicionCapa.valueOf(c.getString("posicion")),
                            c.getInt("escala"), c.getInt("opacidad"), c.getBoolean("visible")
                        )
                    }
                )
            }.getOrNull() }
        }
    }
}
