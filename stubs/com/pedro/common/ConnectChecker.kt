// Stand-in for RootEncoder's ConnectChecker (the RTMP library is not served here): only the
// callbacks stream/Transmisor implements.
package com.pedro.common

interface ConnectChecker {
    fun onConnectionStarted(url: String)
    fun onConnectionSuccess()
    fun onConnectionFailed(reason: String)
    fun onNewBitrate(bitrate: Long)
    fun onDisconnect()
    fun onAuthError()
    fun onAuthSuccess()
}
