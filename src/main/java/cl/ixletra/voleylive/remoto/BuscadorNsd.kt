/*
 * Finds the remote-control service on the local network over NSD, resolves one found instance, and
 * passes its IP and port to the callback on the main looper. buscar registers a discovery listener
 * and stores it so detener can later stop that same listener.
 */
package cl.ixletra.voleylive.remoto

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Busca en la red el servicio del control remoto (_voleylive._tcp). Si el sistema no
 * resuelve la IP, este objeto no llega a emitir.
 */
class BuscadorNsd(ctx: Context, private val alEncontrar: (host: String, puerto: Int) -> Unit) {

    private val nsd = ctx.getSystemService(Context.NSD_SERVICE) as NsdManager
    private var listener: NsdManager.DiscoveryListener? = null
    private val main = Handler(Looper.getMainLooper())
    private var resolviendo = false

    fun buscar() {
        val l = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(t: String) {}
            override fun onServiceFound(i: NsdServiceInfo) {
                // Only one resolve is ever requested, and only a failed resolve clears the flag.
                // After a success, any service found later is ignored.
                if (resolviendo) return
                resolviendo = true
                @Suppress("DEPRECATION")
                nsd.resolveService(i, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(i: NsdServiceInfo, c: Int) { resolviendo = false }
                    override fun onServiceResolved(i: NsdServiceInfo) {
                        // If the resolved service has no host, nothing is emitted and resolviendo
                        // stays true, so no other service gets tried.
                        val ip = i.host?.hostAddress ?: return
                        main.post { alEncontrar(ip, i.port) }
                    }
                })
            }
            override fun onServiceLost(i: NsdServiceInfo) {}
            override fun onDiscoveryStopped(t: String) {}
            override fun onStartDiscoveryFailed(t: String, c: Int) {
                Log.w("Remoto", "NSD búsqueda falló: $c")
            }
            override fun onStopDiscoveryFailed(t: String, c: Int) {}
        }
        listener = l
        // A start error thrown here is swallowed, while an asynchronous start failure is only
        // logged.
        try { nsd.discoverServices(Protocolo.TIPO_NSD, NsdManager.PROTOCOL_DNS_SD, l) } catch (_: Throwable) {}
    }

    fun detener() {
        val l = listener
        // A stop error is swallowed, and the listener is cleared anyway, so calling detener again
        // does nothing.
        if (l != null) { try { nsd.stopServiceDiscovery(l) } catch (_: Throwable) {} }
        listener = null
    }
}
