@file:JvmName("EquipoKt")

package cl.ixletra.voleylive.modelo

/**
 * Equipo con nombre, abreviatura, color y logo opcional.
 *
 * Los colores son enteros ARGB (0xFFRRGGBB, igual que en Android).
 */
data class Equipo(
    val nombre: String = "",
    /** 3 o 4 letras, se valida en [validarConfiguracion]. */
    val abrev: String = "",
    val color: Int,
    val logo: String? = null,
) {
    /** Dos iniciales del equipo, tomadas de la abreviatura. */
    val iniciales: String
        get() = abrev.take(2)
}

// Colores disponibles para los equipos.
val PALETA_EQUIPOS: List<Int> = listOf(
    0xFFD62828, // rojo
    0xFFF77F00, // naranjo
    0xFFFFD60A, // amarillo
    0xFF2DC653, // verde
    0xFF1B7F3B, // verde oscuro
    0xFF4CC9F0, // celeste
    0xFF1D4ED8, // azul
    0xFF7B2CBF, // morado
    0xFFF72585, // rosado
    0xFFF5F5F5, // blanco
    0xFF111111, // negro
).map { it.toInt() }

/** Abreviatura de 3 letras sugerida a partir del nombre: la última palabra de al
 *  menos 3 caracteres. Si el nombre trae la ciudad (p. ej. «Stgo Oeste VBC») la
 *  sugerencia es «VBC», no «STG». */
fun abreviaturaSugerida(nombre: String): String {
    val palabras = nombre.split(Regex("\\s+"))
        .map { it.filter { c -> c.isLetterOrDigit() } }
        .filter { it.isNotEmpty() }
    // Falls back to the last word, even if short; no letters or digits yields an empty string.
    val base = palabras.lastOrNull { it.length >= 3 } ?: palabras.lastOrNull() ?: return ""
    return base.take(3).uppercase()
}

// Colores de texto sobre un fondo de equipo.
const val NEGRO_TEXTO: Int = 0xFF0E1116.toInt()
const val BLANCO: Int = 0xFFFFFFFF.toInt()

/** Color de texto legible sobre un fondo: oscuro sobre claro, blanco sobre oscuro. */
fun textoSobre(color: Int): Int {
    // Masking drops the alpha byte, which shr carries as sign bits.
    val r = (color shr 16) and 0xFF
    val g = (color shr 8) and 0xFF
    val b = color and 0xFF
    // Weighted luma in 0..1; e.g. 0xFFFFD60A gives 203/255 ≈ 0.80, so dark text.
    val luminancia = (0.299 * r + 0.587 * g + 0.114 * b) / 255
    return if (luminancia > 0.6) NEGRO_TEXTO else BLANCO
}

/**
 * Revisa la configuración y devuelve el mensaje de error de cada campo, o `null`
 * donde no hay error. El color del visitante se compara con el del local.
 */
fun validarConfiguracion(equipos: List<Equipo>, clave: String): ErroresConfig {
    fun nombreFalta(eq: Equipo) = if (eq.nombre.isBlank()) "Escribe el nombre del equipo" else null
    fun abrevFalta(eq: Equipo): String? = when {
        // Trimmed first, so surrounding spaces don't count; characters are not checked.
        eq.abrev.trim().length !in 3..4 -> "3 o 4 letras"
        else -> null
    }
    return ErroresConfig(
        nombre = equipos.map(::nombreFalta),
        abrev = equipos.map(::abrevFalta),
        color = if (equipos[0].color == equipos[1].color) "Elige un color distinto al del local" else null,
        clave = if (clave.isBlank()) "Ingresa la clave de transmisión" else null,
    )
}
