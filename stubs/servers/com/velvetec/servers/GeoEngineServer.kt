// Stand-in for the VelveTec geolocation engine (engine.php). It reads the posted geolocation
// request (geo_req) or config request (conf_req) and checks its licence. It holds no valid
// licence, so it refuses every one (error 607, or 608 once its expires= time has passed); a request
// that carries none names no client and gets the key-exchange answer (error 1, "no_client").
package com.velvetec.servers

import com.sun.net.httpserver.HttpExchange
import javax.net.ssl.SSLContext
import javax.xml.parsers.DocumentBuilderFactory

class GeoEngineServer(ssl: SSLContext? = null) : LocalServer("/engine/engine.php", ssl) {
    /** The root elements of the requests received, in order. */
    val requests = mutableListOf<String>()

    override fun handle(exchange: HttpExchange) {
        val root = try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.requestBody).documentElement
        } catch (e: Exception) {
            return reply(exchange, 400, "text/plain", "")
        }
        requests += root.tagName
        val license = when (root.tagName) {
            "geo_req" -> root.getAttribute("license")
            "conf_req" -> root.getAttribute("akey")
            else -> return reply(exchange, 400, "text/plain", "")
        }
        val expiresAt = Regex("(^|;)expires=(\\d+)").find(license)?.groupValues?.get(2)?.toLong()
        val (code, message) = when {
            license.isEmpty() -> 1 to "no_client"
            expiresAt != null && expiresAt < System.currentTimeMillis() -> 608 to "license_expired"
            else -> 607 to "license_invalid"
        }
        reply(exchange, 200, "text/xml;charset=UTF-8",
            "<response><error_code>$code</error_code><error_message>$message</error_message></response>")
    }
}
