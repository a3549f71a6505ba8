package cl.ixletra.voleylive.remoto

import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom
import java.util.Collections

private const val TAG = "Remoto"

/** Primera dirección IPv4 privada de una interfaz activa, con las de WiFi o
 *  hotspot primero; null si no hay ninguna o no se pudo leer la red. */
fun ipLocal(): String? = try {
    // sortedBy keeps the system order within each priority. Site-local means the 10/8, 172.16/12
    // and 192.168/16 ranges.
    Collections.list(NetworkInterface.getNetworkInterfaces())
        .filter { it.isUp && !it.isLoopback }
        .sortedBy { prioridad(it.name) }
        .flatMap { Collections.list(it.inetAddresses) }
        .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
        ?.hostAddress
} catch (e: Exception) {
    null
}

/** 0 para las interfaces de WiFi o hotspot (wlan, ap, swlan), 1 para el resto. */
private fun prioridad(name: String): Int = when {
    // Any name starting with "ap" counts as WiFi here.
    name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan") -> 0
    else -> 1
}

/** Un código al azar de seis dígitos. */
fun codigoNuevo(): String = (SecureRandom().nextInt(900_000) + 100_000).toString()
