// Stand-in for the version server (the public host that Actualizacion.URL_VERSION names cannot be
// had): serves a version.json over HTTP on 127.0.0.1 at a free port. Point the app at it with the
// system property voleylive.version.url = [url]. By default it serves stubs/version.json.
package cl.ixletra.voleylive.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class ServidorVersion(var json: String = File("stubs/version.json").readText()) : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Pedidos atendidos (respuesta ya enviada). */
    @Volatile var pedidos = 0
        private set

    val url: String get() = "http://127.0.0.1:${http.address.port}/voley/version.json"

    init {
        http.createContext("/voley/version.json") { ex ->
            val cuerpo = json.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(200, cuerpo.size.toLong())
            ex.responseBody.use { it.write(cuerpo) }
            pedidos++
        }
        http.start()
    }

    override fun close() = http.stop(0)
}
