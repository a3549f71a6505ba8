package cl.ixletra.voleylive.remoto

/**
 * Datos del código QR: IP y puerto del transmisor y el código de sesión para presentarse.
 */
data class DestinoQr(
    val ip: String,
    val puerto: Int,
    val codigo: String,
)
