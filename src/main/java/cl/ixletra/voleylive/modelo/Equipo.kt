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
