// Base of the local stand-in servers of the VelveTec SDK: an HTTP (or, given an SSLContext, HTTPS)
// server on 127.0.0.1 at a free port.
package com.velvetec.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.net.ssl.SSLContext

abstract class LocalServer(path: String, ssl: SSLContext? = null) : AutoCloseable {
    private val address = InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
    private val server: HttpServer = if (ssl == null) HttpServer.create(address, 0)
        else HttpsServer.create(address, 0).apply { httpsConfigurator = HttpsConfigurator(ssl) }

    val url = "${if (ssl == null) "http" else "https"}://127.0.0.1:" +
        server.apply { createContext(path) { ex -> ex.use { handle(it) } }; start() }.address.port + path

    protected abstract fun handle(exchange: HttpExchange)

    protected fun reply(exchange: HttpExchange, status: Int, contentType: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
