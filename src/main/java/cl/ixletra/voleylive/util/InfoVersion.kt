package cl.ixletra.voleylive.util

/** Datos del version.json publicado en el servidor. */
data class InfoVersion(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val notas: String,
    val obligatoria: Boolean,
)
