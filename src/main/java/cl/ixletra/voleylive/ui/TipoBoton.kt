/*
 * Five button kinds. Their ordinals follow declaration order, so reordering them changes ordinal
 * values.
 */
package cl.ixletra.voleylive.ui

enum class TipoBoton {
  NORMAL,
  PRIMARIO,
  VIVO,
  BORDE,
  PELIGRO
}
