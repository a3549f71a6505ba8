/*
 * Holds the app's fixed Compose color palette as ARGB hex values: dark surfaces and borders, three
 * text shades, an accent with its text color, and status colors.
 */
package cl.ixletra.voleylive.ui

import androidx.compose.ui.graphics.Color

// PALETA
object C {
    val fondo    = Color(0xFF0B0D10)
    val sup1     = Color(0xFF171B21)
    val sup2     = Color(0xFF232933)
    val borde    = Color(0xFF3A4250)
    val linea    = Color(0xFF262C36)

    val texto    = Color(0xFFFFFFFF)
    val texto2   = Color(0xFFB8C0CC)
    val texto3   = Color(0xFF7D8796)

    val acento    = Color(0xFFFFC400)
    val acentoTxt = Color(0xFF0E1116)  // texto sobre acento
    val vivo      = Color(0xFFE5252A)  // EN VIVO
    val ok        = Color(0xFF22C55E)
    val alerta    = Color(0xFFFFB020)
    val error     = Color(0xFFFF6B6E)
    val off       = Color(0xFF1B1F26)
    val offTxt    = Color(0xFF5B6472)
    /**
     * Alpha 0x9E makes this black about 62% opaque, so content beneath stays faintly visible.
     */
    val velo      = Color(0x9E000000)
}
