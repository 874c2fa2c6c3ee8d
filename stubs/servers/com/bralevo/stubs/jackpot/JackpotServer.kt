// Stand-in for the licensee's jackpot endpoints (the environment's jackpotUrl and the brand's
// "skywind_jackpot" URL): a small HTTP server on 127.0.0.1 whose pots grow with every second since
// it started, answered in the requested currency.
package com.bralevo.stubs.jackpot

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Serves GET /jackpots and GET /skywind (HEAD too) with ?currency=CODE as
 * {"executeInterval": s, "jackpots": [{"id", "amounts", "seed"}]}. Each pot is its seed plus its
 * rate for every second since start, converted from EUR; an unknown currency gets 400. While
 * [failing] is set every request gets 500.
 */
class JackpotServer(private val executeInterval: Long) {
    private class Pot(val id: String, val seed: Long, val ratePerSecond: Long)

    private val pots = mapOf(
        "/jackpots" to listOf(Pot("mega", 100_000, 25), Pot("daily", 5_000, 3)),
        "/skywind" to listOf(Pot("sw_pot", 20_000, 7))
    )
    private val rates = mapOf("EUR" to 1.0, "USD" to 1.1, "GBP" to 0.85)
    private val started = System.currentTimeMillis()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Volatile
    var failing = false

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    fun start(): JackpotServer {
        pots.keys.forEach { path -> server.createContext(path) { answer(it, pots.getValue(path)) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange, potList: List<Pot>) {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val rate = rates[query["currency"] ?: "EUR"]
        val (code, body) = when {
            failing -> 500 to "{}"
            rate == null -> 400 to "{}"
            else -> {
                val seconds = (System.currentTimeMillis() - started) / 1000
                200 to potList.joinToString(",", "{\"executeInterval\":$executeInterval,\"jackpots\":[", "]}") {
                    val amount = ((it.seed + it.ratePerSecond * seconds) * rate).toLong()
                    "{\"id\":\"${it.id}\",\"amounts\":[$amount],\"seed\":${(it.seed * rate).toLong()}}"
                }
            }
        }
        val bytes = body.toByteArray()
        if (exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(code, -1)
        } else {
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        exchange.close()
    }
}
