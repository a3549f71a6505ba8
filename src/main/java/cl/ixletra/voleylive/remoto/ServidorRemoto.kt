package cl.ixletra.voleylive.remoto

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.io.BufferedWriter
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors

/**
 * Abre un puerto TCP, lo anuncia por NSD (para que el control se encuentre solo) y atiende a un solo
 * cliente con un protocolo por líneas. Los mensajes entrantes se entregan en el hilo principal; el
 * envío se hace en un ejecutor para no bloquear la UI.
 */
class ServidorRemoto(
    private val ctx: Context,
    val codigo: String,
    private val logos: () -> List<String?>,
    private val estadoActual: () -> String,
    private val alConectar: (Boolean) -> Unit,
    private val alComando: (String) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private val envio = Executors.newSingleThreadExecutor()

    private var servidor: ServerSocket? = null
    @Volatile private var cliente: Socket? = null
    @Volatile private var salida: BufferedWriter? = null
    private var registro: NsdManager.RegistrationListener? = null
    private var nsd: NsdManager? = null

    var puerto: Int = 0
        private set

    /** Inicia el servidor (puerto fijo si está libre; si no, efímero) y el anuncio NSD. */
    fun iniciar() {
        // If port 47800 is taken, port 0 lets the system pick a free one, so puerto holds whatever
        // was actually bound.
        val ss = try { ServerSocket(Protocolo.PUERTO) } catch (e: Exception) { ServerSocket(0) }
        servidor = ss
        puerto = ss.localPort
        Thread({
            while (!ss.isClosed) {
                // Closing the server socket in detener makes accept throw, which ends this loop.
                val s = try { ss.accept() } catch (e: Exception) { break }
                Thread({ atender(s) }, "remoto-cliente").start()
            }
        }, "remoto-servidor").start()
        // Called after puerto is set, since the announcement publishes that port.
        registrarNsd()
    }

    private fun atender(sock: Socket) {
        try {
            sock.soTimeout = Protocolo.TIMEOUT_MS // si no hay tráfico en ese tiempo, la lectura falla y se corta el socket
            val lector = sock.getInputStream().bufferedReader()
            val salidaLocal = sock.getOutputStream().bufferedWriter()
            // The peer closed before greeting; the finally block runs but leaves the state alone
            // because this socket was never claimed.
            val primerMsg = lector.readLine() ?: return sock.close()
            // Checking the hello and claiming the client slot under one lock keeps two
            // simultaneous connections from both becoming the active client.
            val res = synchronized(this) {
                val r = Protocolo.validarHola(primerMsg, codigo, cliente != null)
                if (r == ResultadoHola.OK) {
                    cliente = sock
                    salida = salidaLocal
                }
                r
            }
            if (res != ResultadoHola.OK) {
                // Pausa antes de responder a un código incorrecto.
                if (res == ResultadoHola.CODIGO_INCORRECTO) Thread.sleep(1000)
                salidaLocal.write(Protocolo.error(res)); salidaLocal.newLine(); salidaLocal.flush()
                sock.close()
                return
            }
            // Saludo inicial: logos del lugar + estado actual.
            enviar(Protocolo.ok(logos()))
            enviar(estadoActual())
            main.post { alConectar(true) }
            // With the 10 s timeout, the client has to send something, such as a ping, at least
            // every 10 s to stay connected.
            while (true) {
                val linea = lector.readLine() ?: break
                when (Protocolo.tipo(linea)) {
                    "ping" -> enviar(Protocolo.pong())
                    "cmd" -> main.post { alComando(linea) }
                }
            }
        } catch (e: Exception) {
            Log.i("Remoto", "Control desconectado: ${e.message}")
        } finally {
            // Solo tocamos el estado si este socket sigue siendo el del cliente activo.
            val esActivo = synchronized(this) {
                // A rejected or replaced socket also reaches this point, so it must not clear the
                // active client's fields or report a disconnection.
                val activo = cliente == sock
                if (activo) { cliente = null; salida = null }
                activo
            }
            runCatching { sock.close() }
            if (esActivo) main.post { alConectar(false) }
        }
    }

    /** Envía una línea al cliente (en el ejecutor; no bloquea). Seguro llamarlo desde la UI. */
    fun enviar(linea: String) {
        // With no client connected, the line is silently dropped.
        val (s, c) = synchronized(this) { (salida ?: return) to cliente }
        envio.execute {
            // Closing this writer's socket makes the reader thread's readLine fail, and its finally
            // block clears the state; a newer client's socket is left alone.
            try { s.write(linea); s.newLine(); s.flush() } catch (e: Exception) { runCatching { c?.close() } }
        }
    }

    /** Desconecta al cliente actual sin cerrar el servidor (queda listo para uno nuevo). */
    fun desconectarCliente() {
        runCatching { cliente?.close() }
    }

    fun detener() {
        runCatching { registro?.let { nsd?.unregisterService(it) } }
        registro = null
        runCatching { servidor?.close() }
        // Cierra al cliente en el hilo de envío, después de los mensajes ya encolados.
        envio.execute { desconectarCliente() }
        envio.shutdown()
    }

    private fun registrarNsd() {
        val info = NsdServiceInfo().apply {
            serviceName = "VoleyLive"
            serviceType = Protocolo.TIPO_NSD
            port = puerto
        }
        val l = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(i: NsdServiceInfo) {}
            override fun onRegistrationFailed(i: NsdServiceInfo, e: Int) { Log.w("Remoto", "NSD registro falló: $e") }
            override fun onServiceUnregistered(i: NsdServiceInfo) {}
            override fun onUnregistrationFailed(i: NsdServiceInfo, e: Int) {}
        }
        try {
            val m = ctx.getSystemService(Context.NSD_SERVICE) as NsdManager
            nsd = m
            m.registerService(info, NsdManager.PROTOCOL_DNS_SD, l)
            // Set only after registerService succeeds, so detener unregisters only a listener that
            // was accepted.
            registro = l
        } catch (e: Exception) {
            // NSD opcional: si no está disponible, solo se registra el aviso.
            Log.w("Remoto", "NSD no disponible", e)
        }
    }
}
