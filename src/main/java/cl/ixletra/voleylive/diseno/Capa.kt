package cl.ixletra.voleylive.diseno

import java.util.UUID

/**
 * Una capa de imagen del diseño: un archivo de imagen con su posición, su tamaño, su opacidad y
 * si arranca visible o apagada. Solo los datos.
 */
data class Capa(
    /** Identificador estable: el conjunto de capas visibles se refiere a él. */
    val id: String = UUID.randomUUID().toString(),
    /** Nombre de la capa, p. ej. "Sponsor 1". */
    val nombre: String,
    /** Ruta del archivo de imagen. */
    val archivo: String,
    /** Dónde cae la imagen. */
    val posicion: PosicionCapa = PosicionCapa.ABAJO_DERECHA,
    /** Tamaño como porcentaje del ancho del lienzo. */
    val escala: Int = 15,
    /** Opacidad 0..100. */
    val opacidad: Int = 100,
    /** Si la capa arranca visible. */
    val visibleAlIniciar: Boolean = true,
)
