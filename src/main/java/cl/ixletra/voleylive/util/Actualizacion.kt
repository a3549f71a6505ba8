package cl.ixletra.voleylive.util

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Actualizacion {

    /** Dirección pública del version.json (mantener sincronizada con el servidor); la propiedad voleylive.version.url la reemplaza. */
    val URL_VERSION: String get() = System.getProperty("voleylive.version.url") ?: "https://app.example/voley/version.json"

    /**
     * Comprueba si hay versión nueva. Cualquier fallo (sin red, timeout, JSON
     * inválido) devuelve null.
     */
    fun consultar(): InfoVersion? = try {
        // Caching is off so a stale copy of version.json cannot hide a newer release. Both
        // timeouts are 4 s.
        val conn = (URL(URL_VERSION).openConnection() as HttpURLConnection).apply {
            connectTimeout = 4000
            readTimeout = 4000
            useCaches = false
        }
        try {
            // A non-200 response gives null. The connection is still released in the finally
            // block.
            if (conn.responseCode != 200) null
            else conn.inputStream.bufferedReader().use { parsear(it.readText()) }
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        // Only the exception class is logged, not its message.
        Log.i("Actualizacion", "Sin aviso de versión: ${e.javaClass.simpleName}")
        null
    }

    /** versionCode remoto mayor que el instalado. */
    fun hayNueva(info: InfoVersion?, versionActual: Int): Boolean =
        info != null && info.versionCode > versionActual

    /** Solo acepta URLs de descarga https://. */
    fun parsear(json: String): InfoVersion? = try {
        val o = JSONObject(json)
        val url = o.getString("url")
        // A non-https url rejects the whole entry. A missing url or versionCode throws and also
        // gives null.
        if (!url.startsWith("https://")) null
        else InfoVersion(
            versionCode = o.getInt("versionCode"),
            versionName = o.optString("versionName"),
            url = url,
            notas = o.optString("notas"),
            obligatoria = o.optBoolean("obligatoria", false),
        )
    } catch (e: Exception) {
        null
    }
}
