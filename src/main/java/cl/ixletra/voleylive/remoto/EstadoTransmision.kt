/*
 * Defines the five fixed values that EstadoRemoto.transmision can hold.
 */
package cl.ixletra.voleylive.remoto

enum class EstadoTransmision { LISTO, VIVO, RECONECTANDO, SIN_CONEXION, DETENIDA }
