/*
 * Defines the two streaming resolutions, each with frame size and video bitrate.
 */
package cl.ixletra.voleylive.stream

/** Resoluciones soportadas. */
enum class Calidad(val texto: String, val ancho: Int, val alto: Int, val bitrate: Int) {
    HD720("720p", 1280, 720, 2_560_000),
    HD1080("1080p", 1920, 1080, 4_608_000);
}
