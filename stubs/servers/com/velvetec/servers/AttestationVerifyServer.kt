// Stand-in for Google's SafetyNet attestation verify endpoint (androidcheck/v1/attestations/verify):
// it takes the posted JWS, checks its RS256 signature against the public key in the JWS header, and
// answers {"isValidSignature": true|false}. A request without an API key is refused (403).
package com.velvetec.servers

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Base64

class AttestationVerifyServer : LocalServer("/androidcheck/v1/attestations/verify") {
    /** The endpoint as AttestationClient takes it: the API key is appended to it. */
    val endpoint get() = "$url?key="

    override fun handle(exchange: HttpExchange) {
        val key = exchange.requestURI.query?.removePrefix("key=").orEmpty()
        if (exchange.requestMethod != "POST" || key.isEmpty()) return reply(exchange, 403, "application/json", "")
        val parts = exchange.requestBody.readBytes().toString(Charsets.UTF_8).trim().split(".")
        if (parts.size != 3) return reply(exchange, 400, "application/json", "")
        val valid = try {
            val decode = Base64.getUrlDecoder()
            // Checks only against the header's own jwk key; Google's endpoint instead checks the
            // x5c certificate chain.
            val jwk = JSONObject(String(decode.decode(parts[0]))).getJSONObject("jwk")
            val publicKey = KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(
                BigInteger(1, decode.decode(jwk.getString("n"))), BigInteger(1, decode.decode(jwk.getString("e")))))
            Signature.getInstance("SHA256withRSA").run {
                initVerify(publicKey)
                update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
                verify(decode.decode(parts[2]))
            }
        } catch (e: Exception) {
            false
        }
        reply(exchange, 200, "application/json", JSONObject().put("isValidSignature", valid).toString())
    }
}
