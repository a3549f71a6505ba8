package cl.ixletra.voleylive.stream

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import cl.ixletra.voleylive.remoto.EstadoTransmision
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.library.rtmp.RtmpCamera2
import com.pedro.library.view.OpenGlView

/**
 * Dueño de la cámara en vivo YouTube.
 *
 * Transmite directo la señal de la cámara del celular a YouTube (RTMP).
 * El overlay se pinta encima de la cámara con un filtro OpenGL, así que viaja
 * incluido en la señal.
 *
 * Si la conexión falla, intenta reconectar; si la clave es rechazada, avisa
 * con alClaveInvalida.
 */
class Transmisor(
    private val ctx: Context,
    vista: OpenGlView,
    private val calidad: Calidad,
    private val alCambiar: (EstadoTransmision) -> Unit,
    private val alClaveInvalida: () -> Unit,
    private val alBitrate: (Long) -> Unit
) : ConnectChecker {

    /**
     * Library callbacks arrive on any thread, so they are posted here and estado and the listeners
     * only change on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val camara = RtmpCamera2(vista, this)
    private val filtro = ImageObjectFilterRender()
    private var filtroPuesto = false

    /** URL activa de la transmisión. */
    private var url: String = ""
    /**
     * Set before every stopStream the user asks for, so the failure callbacks that stop triggers
     * are ignored and no retry starts.
     */
    private var detenidoPorUsuario = false
    /**
     * Separates a failure on the very first attempt, which is treated as a bad key, from a drop
     * after having been live.
     */
    private var conectoAlgunaVez = false

    var estado: EstadoTransmision = EstadoTransmision.LISTO
        private set

    private fun rotacion(): Int = CameraHelper.getCameraOrientation(ctx)

    private fun preparar(): Boolean =
        camara.prepareVideo(calidad.ancho, calidad.alto, FPS, calidad.bitrate, rotacion()) &&
            camara.prepareAudio(128 * 1024, 44100, true)

    /** Enciende la vista previa de la cámara. */
    fun iniciarVista() {
        if (camara.isOnPreview) return
        preparar()
        camara.startPreview(CameraHelper.Facing.BACK, calidad.ancho, calidad.alto, rotacion())
        // detenerVista clears the flag, so each new preview session reinstalls the overlay filter
        // once.
        if (!filtroPuesto) {
            camara.glInterface.setFilter(filtro)
            filtroPuesto = true
        }
    }

    /** Apaga la vista previa; si estaba transmitiendo, corta también el stream. */
    fun detenerVista() {
        if (camara.isStreaming) { detenidoPorUsuario = true; camara.stopStream(); cambiar(EstadoTransmision.SIN_CONEXION) }
        if (camara.isOnPreview) camara.stopPreview()
        filtroPuesto = false
    }

    /** Superpone la imagen del overlay sobre la cámara. */
    fun ponerOverlay(bmp: Bitmap) {
        filtro.setImage(bmp); filtro.setScale(100f, 100f); filtro.setPosition(0f, 0f)
    }

    /** Enciende el streaming a YouTube con la clave de transmisión. */
    fun iniciar(clave: String) {
        // Updated before the streaming check, so calling this while already live only clears the
        // user-stop flag.
        url = URL_YOUTUBE + clave
        detenidoPorUsuario = false
        if (camara.isStreaming) return
        conectoAlgunaVez = false
        if (!preparar()) { Log.e(TAG, "No se pudo preparar el codificador"); cambiar(EstadoTransmision.SIN_CONEXION); return }
        // The retry budget must be set before startStream; reTry in onConnectionFailed draws from
        // it.
        camara.streamClient.setReTries(REINTENTOS)
        camara.streamClient.setLogs(false)
        camara.startStream(url)
    }

    /** Corta el streaming; la vista previa sigue viva. */
    fun detener() {
        detenidoPorUsuario = true
        if (camara.isStreaming) camara.stopStream()
        cambiar(EstadoTransmision.DETENIDA)
    }

    /**
     * Every transition goes through here so estado and the listener never disagree.
     */
    private fun cambiar(e: EstadoTransmision) { estado = e; alCambiar(e) }

    private fun hayInternet(): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network or no capabilities counts as offline.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    // ── ConnectChecker (callbacks de la librería, en un hilo arbitrario) ──
    override fun onConnectionSuccess() {
        main.post { conectoAlgunaVez = true; cambiar(EstadoTransmision.VIVO) }
    }

    override fun onConnectionFailed(reason: String) {
        main.post {
            Log.w(TAG, "Conexión fallida")
            if (detenidoPorUsuario) return@post
            // Clave rechazada, o falla del primer intento teniendo internet: no reintentar.
            val claveMala = reason.contains("BadName", true) ||
                reason.contains("publish", true) ||
                (!conectoAlgunaVez && hayInternet())
            // A rejected key is stopped without retrying, since every retry would fail the same
            // way.
            if (claveMala) {
                camara.stopStream()
                cambiar(EstadoTransmision.SIN_CONEXION)
                alClaveInvalida()
                return@post
            }
            // Error de red → reintentar hasta los N definidos; si se agota, parar.
            if (!camara.streamClient.reTry(ESPERA_REINTENTO_MS, reason, null)) {
                camara.stopStream()
                cambiar(EstadoTransmision.SIN_CONEXION)
            } else {
                cambiar(EstadoTransmision.RECONECTANDO)
            }
        }
    }

    override fun onConnectionStarted(url: String) { }
    override fun onDisconnect() { /* el estado lo fija onConnectionFailed o detener() */ }
    /**
     * Authentication errors always stop the stream, with no retry.
     */
    override fun onAuthError() {
        main.post { camara.stopStream(); cambiar(EstadoTransmision.SIN_CONEXION); alClaveInvalida() }
    }
    override fun onAuthSuccess() = Unit
    override fun onNewBitrate(bitrate: Long) {
        main.post { alBitrate(bitrate) }
    }

    companion object {
        private const val TAG = "Transmisor"
        const val FPS = 30
        const val REINTENTOS = 5
        const val ESPERA_REINTENTO_MS = 3000L
        const val URL_YOUTUBE = "rtmp://a.rtmp.youtube.com/live2/"
    }
}
