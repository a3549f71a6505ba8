package cl.ixletra.voleylive.remoto

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.BufferedWriter
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors

/**
 * Cliente del control remoto: conecta al transmisor, se presenta con el código del
 * QR y, una vez aceptado, mantiene la línea, manda pings y reconecta sola si se corta.
 * Toda la lógica de red vive en hilos propios; los datos a la UI vuelven por el hilo
 * principal.
 */
class ClienteRemoto(
    private val destino: DestinoQr,
    private val alConectar: (logos: List<String?>) -> Unit,
    private val alEstado: (linea: String) -> Unit,
    private val alPerder: () -> Unit,
    private val alRechazo: (motivo: ResultadoHola) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private val envio = Executors.newSingleThreadExecutor()
    @Volatile private var sock: Socket? = null
    @Volatile private var salida: BufferedWriter? = null
    @Volatile private var activo = true

    val conectado: Boolean get() = salida != null

    fun iniciar() {
        Thread({ bucle() }, "control-remoto").start()
    }

    private fun bucle() {
        // Whether any session was ever accepted; decides between retrying and giving up.
        var visto = false
        while (activo) {
            try {
                val s = Socket()
                sock = s
                s.connect(InetSocketAddress(destino.ip, destino.puerto), 5000)
                // If no line arrives for 10 s, readLine throws and the loop reconnects.
                s.soTimeout = Protocolo.TIMEOUT_MS
                val entrada = s.getInputStream().bufferedReader()
                val bw = s.getOutputStream().bufferedWriter()
                bw.write(Protocolo.hola(destino.codigo)); bw.newLine(); bw.flush()

                val respuesta = entrada.readLine() ?: throw IOException("cerrado")
                if (Protocolo.tipo(respuesta) != "ok") {
                    val motivo = Protocolo.leerError(respuesta)
                    // Si ya hubo sesión, un "ocupado" se reintenta.
                    if (visto && motivo == ResultadoHola.OCUPADO) throw IOException("ocupado")
                    // Any other refusal stops the loop for good.
                    activo = false
                    main.post { alRechazo(motivo) }
                    s.close()
                    return
                }
                visto = true
                // The writer is published only after "ok", so enviar drops lines until then and
                // conectado turns true here.
                salida = bw
                val logos = Protocolo.leerLogos(respuesta)
                main.post { alConectar(logos) }

                // PING periódico para cazar la conexión muerta sin esperar al socket
                val ping = Thread {
                    // Ends once this connection's writer is cleared or replaced by a newer one.
                    while (activo && salida === bw) {
                        enviar(Protocolo.ping())
                        try { Thread.sleep(Protocolo.INTERVALO_PING_MS) } catch (e: InterruptedException) { break }
                    }
                }
                ping.start()

                while (activo) {
                    val l = entrada.readLine() ?: break   // null = se cortó
                    if (Protocolo.tipo(l) == "estado") main.post { alEstado(l) }
                }
                ping.interrupt()
            } catch (e: Exception) {
                Log.i("Remoto", "Conexión con transmisor: ${e.message}")
            }
            // Cleared first so conectado reads false and the ping thread ends.
            salida = null
            try { sock?.close() } catch (_: Throwable) {}
            if (!activo) return
            // Without a prior session, any failure, even a connect timeout, is reported as
            // INVALIDO and not retried.
            if (!visto) {
                main.post { alRechazo(ResultadoHola.INVALIDO) }
                return
            }
            main.post { alPerder() }
            try { Thread.sleep(2000) } catch (e: InterruptedException) { return }
        }
    }

    /** Envío fire-and-forget ordenado (un solo hilo) — la UI nunca bloquea por la red. */
    fun enviar(linea: String) {
        val w = salida ?: return
        val s = sock
        envio.execute {
            try { w.write(linea); w.newLine(); w.flush() } catch (e: Exception) {
                try { s?.close() } catch (_: Throwable) {}
            }
        }
    }

    fun cerrar() {
        // Closing the socket unblocks readLine; bucle then sees activo false and returns without
        // callbacks.
        activo = false
        try { sock?.close() } catch (_: Throwable) {}
        envio.shutdown()
    }
}
