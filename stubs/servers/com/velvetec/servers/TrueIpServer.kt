// Stand-in for the TrueIp service: answers a GET with the address the request came from.
package com.velvetec.servers

import com.sun.net.httpserver.HttpExchange

class TrueIpServer : LocalServer("/trueip") {
    override fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET") return reply(exchange, 405, "text/plain", "")
        reply(exchange, 200, "text/plain", exchange.remoteAddress.address.hostAddress + "\n")
    }
}
