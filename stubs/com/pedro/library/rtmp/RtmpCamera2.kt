// Stand-in for RootEncoder's RtmpCamera2 (camera + RTMP to YouTube are a device and a server):
// keeps the preview and streaming flags, the prepared video and audio settings and the last url,
// and reports to the ConnectChecker on another thread when a stream starts, as the real library
// does once the RTMP handshake is done.
package com.pedro.library.rtmp

import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.library.util.StreamClient
import com.pedro.library.view.OpenGlView

class RtmpCamera2(val glInterface: OpenGlView, private val checker: ConnectChecker) {
    var isOnPreview = false
        private set
    var isStreaming = false
        private set
    var url: String? = null
        private set
    private var videoListo = false
    private var audioListo = false

    val streamClient = StreamClient { espera -> url?.let { conectar(it, espera) } }

    fun prepareVideo(width: Int, height: Int, fps: Int, bitrate: Int, rotation: Int): Boolean {
        videoListo = width > 0 && height > 0 && fps > 0 && bitrate > 0
        return videoListo
    }

    fun prepareAudio(bitrate: Int, sampleRate: Int, isStereo: Boolean): Boolean {
        audioListo = bitrate > 0 && sampleRate > 0
        return audioListo
    }

    fun startPreview(facing: CameraHelper.Facing, width: Int, height: Int, rotation: Int) {
        isOnPreview = true
    }

    fun stopPreview() { isOnPreview = false }

    fun startStream(url: String) {
        this.url = url
        isStreaming = true
        checker.onConnectionStarted(url)
        conectar(url, 0L)
    }

    fun stopStream() {
        if (!isStreaming) return
        isStreaming = false
        checker.onDisconnect()
    }

    private fun conectar(url: String, espera: Long) {
        Thread {
            if (espera > 0) Thread.sleep(espera)
            if (!isStreaming || this.url != url) return@Thread
            if (url.startsWith("rtmp://") && url.substringAfterLast('/').isNotBlank()) checker.onConnectionSuccess()
            else checker.onConnectionFailed("BadName: no stream key")
        }.start()
    }
}
