package cl.ixletra.voleylive.modelo

/** Errores de la configuración. `nombre` y `abrev` son listas paralelas a los
 *  equipos (índice 0 = local, 1 = visitante); `null` significa sin error. */
data class ErroresConfig(
    val nombre: List<String?>,
    val abrev: List<String?>,
    val color: String?,
    val clave: String?,
) {
    val hayErrores: Boolean
        get() = nombre.any { it != null } || abrev.any { it != null } || color != null || clave != null

    /** Resumen de lo que falta, o `null` si no hay errores. */
    fun resumen(): String? {
        // Guarantees faltan is never empty below.
        if (!hayErrores) return null
        val faltan = buildList {
            // Each category appears once, however many teams fail it.
            if (nombre.any { it != null }) add("nombres de equipo")
            if (abrev.any { it != null }) add("abreviaturas (3 o 4 letras)")
            if (color != null) add("colores distintos")
            if (clave != null) add("clave de transmisión")
        }
        // E.g. «Falta: nombres de equipo, clave de transmisión».
        return "Falta: ${faltan.joinToString(", ")}"
    }
}
