// Stand-in for the operator's Facebook-connect page (fbAuth.php): a local HTTPS server on
// 127.0.0.1 with a certificate made for the run (keytool), signing in the local test profile of
// the Facebook SDK stand-in. login/linking/register/acceptTerms as FacebookInterface calls them,
// their parameters in the query or in a form body (the linking's password).
package com.bralevo.stubs.pas

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class FbAuthServer(private val accounts: StandInAccounts, private val pas: PasServer) {
    private val password = "stand-in".toCharArray()
    private val keyStore: KeyStore = makeKeyStore()
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The environment to give FacebookInterface so that its page address reaches this server. */
    val environment: String get() = "stand-in@127.0.0.1:${server.address.port}"

    /** The addresses asked for, in order. */
    val requests = java.util.concurrent.CopyOnWriteArrayList<String>()

    /** A client context that trusts this server's certificate. */
    val clientSslContext: SSLContext
        get() = SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }.trustManagers, null)
        }

    fun start(): FbAuthServer {
        val context = SSLContext.getInstance("TLS")
        context.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.createContext("/fbAuth.php") { exchange ->
            requests += exchange.requestURI.toString()
            val form = exchange.requestBody.reader().readText()
            val query = ((exchange.requestURI.rawQuery ?: "") + "&" + form).split("&").filter { it.contains("=") }
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val bytes = answer(query).toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun answer(query: Map<String, String>): JsonObject {
        if (query["method"] != "acceptTerms" && query["shortLifeToken"].isNullOrEmpty()) return error("No Facebook token")
        return when (query["method"]) {
            null -> accounts.byFbUser(query["fbUser"] ?: "")?.let { success(it) } ?: error("This Facebook account is not linked to a player")
            "linking" -> {
                val account = accounts.find(query["username"])
                if (account == null || account.password != query["password"]) error("Wrong username or password")
                else success(account.apply { fbUser = query["fbUser"] })
            }
            "register" -> {
                val username = query["username"] ?: ""
                if (accounts.find(username) != null) error("This Facebook account is already registered")
                else success(accounts.add(StandInAccount(username, java.util.UUID.randomUUID().toString(), query["birthDate"] ?: "", query["email"] ?: ""))
                        .apply { fbUser = username })
            }
            "acceptTerms" -> {
                val account = accounts.find(query["username"])
                if (account == null || !pas.isUmsToken(account.username, query["sessionToken"] ?: "")) error("Not logged in")
                else JsonObject().apply { account.termsVersion = query["termsVersion"] ?: ""; addProperty("status", "success"); addProperty("username", account.username); addProperty("token", "") }
            }
            else -> error("Unknown method")
        }
    }

    private fun success(account: StandInAccount) = JsonObject().apply {
        addProperty("status", "success")
        addProperty("username", account.username)
        addProperty("token", accounts.issueExternalToken(account))
    }

    private fun error(message: String) = JsonObject().apply {
        addProperty("status", "error")
        addProperty("message", message)
    }

    private fun makeKeyStore(): KeyStore {
        val file = File.createTempFile("fbauth", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "fbauth", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.path, "-storepass", String(password), "-keypass", String(password))
                .redirectErrorStream(true).start()
        check(process.waitFor() == 0) { process.inputStream.reader().readText() }
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
    }
}
