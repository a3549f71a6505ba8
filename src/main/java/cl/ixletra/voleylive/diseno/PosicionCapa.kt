/*
 * Lists where a layer can sit on screen, each position carrying a display label.
 */
package cl.ixletra.voleylive.diseno

enum class PosicionCapa(val texto: String) {
    ARRIBA_CENTRO("Arriba centro"),
    ARRIBA_DERECHA("Arriba derecha"),
    ABAJO_IZQUIERDA("Abajo izquierda"),
    ABAJO_CENTRO("Abajo centro"),
    ABAJO_DERECHA("Abajo derecha"),
    PANTALLA_COMPLETA("Pantalla completa")
}
