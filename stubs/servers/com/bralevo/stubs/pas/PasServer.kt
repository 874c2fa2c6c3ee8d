// Stand-in for the PAS player login service, the game server's broken-games answer, the licensee's
// URL list, the app-version service, the operator's web pages (login, cashier, registration) and the
// native games' files: a small local HTTP server (127.0.0.1, free port) that really checks passwords
// and tokens, keeps sessions in cookies, asks for the current terms version, and refuses GamStop
// self-excluded players.
// Every call is a POST (the broken games a GET) of JSON; 0 in errorCode means success.
package com.bralevo.stubs.pas

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class PasServer(val accounts: StandInAccounts, val termsVersion: String = "tc-2") {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val sessions = ConcurrentHashMap<String, Session>()
    private val loginCookies = ConcurrentHashMap<String, String>()
    private val transactions = ConcurrentHashMap<String, String>()
    private val gson = Gson()

    private class Session(val username: String) {
        val sessionToken: String = UUID.randomUUID().toString()
        val tokens = ConcurrentHashMap<String, String>()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** Where play is licensed (south, west, north, east): a location outside it is refused. */
    @Volatile var licensedArea = doubleArrayOf(-90.0, -180.0, 90.0, 180.0)
    /** The VelveTec licence handed to the app; error 608 (expired) renews it. */
    @Volatile var licence = licence(System.currentTimeMillis() + LICENCE_LIFETIME_MS)

    /** The licensee's predefined URLs, by key ("/urls"). */
    val urls = ConcurrentHashMap<String, String>()

    /** The lowest app version code still allowed to play ("/update"). */
    @Volatile var minVersionCode = 0L

    /** Session tokens of other services (the gateway's temporary tokens), as (username, token) -> valid. */
    @Volatile var trustedTokens: (String, String) -> Boolean = { _, _ -> false }

    fun start(): PasServer {
        server.createContext("/pas/") { exchange -> handle(exchange) }
        server.createContext("/games/") { exchange -> handleGames(exchange) }
        server.createContext("/urls") { exchange -> send(exchange, JsonObject().apply { urls.forEach { (key, url) -> addProperty(key, url) } }) }
        server.createContext("/login") { exchange -> page(exchange, LOGIN_PAGE) }
        // The operator's other web pages (cashier, registration): a page that names itself.
        server.createContext("/pages/") { exchange ->
            val name = exchange.requestURI.path.removePrefix("/pages/")
            page(exchange, "<!DOCTYPE html><html><head><title>$name</title></head><body><h1>$name</h1></body></html>")
        }
        // The operator's apps that promotions offer, by file name.
        server.createContext("/apps/") { exchange -> file(exchange, appFiles[exchange.requestURI.path.removePrefix("/apps/")]) }
        server.createContext("/update") { exchange -> send(exchange, JsonObject().apply { addProperty("minVersionCode", minVersionCode) }) }
        server.start()
        return this
    }

    private fun page(exchange: HttpExchange, html: String) {
        val bytes = html.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** A file's bytes, or 404 without it. */
    private fun file(exchange: HttpExchange, bytes: ByteArray?) {
        exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
        exchange.responseBody.use { if (bytes != null) it.write(bytes) }
    }

    fun stop() = server.stop(0)

    /** True when [token] is one this service handed out as the UMS token of [username]. */
    fun isUmsToken(username: String, token: String): Boolean =
            sessions.values.any { it.username.equals(username, true) && it.tokens["ums"] == token }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = if (body.isBlank()) JsonObject() else gson.fromJson(body, JsonObject::class.java)
        val cookies = cookies(exchange)
        val session = cookies[SESSION]?.let { sessions[it] }
        val reply = when (exchange.requestURI.path.removePrefix("/pas/")) {
            "login" -> login(exchange, request)
            "getAuthTokens" -> authTokens(exchange, session
                    ?: if (request.get("withCookies")?.asBoolean == true) restore(exchange, cookies[LOGIN]) else null)
            "getToken" -> session?.let { token(it, request.str("system") ?: "") } ?: error(NO_SESSION, "Not logged in")
            "logout" -> {
                cookies[SESSION]?.let { sessions.remove(it) }
                exchange.responseHeaders.add("Set-Cookie", "$SESSION=; Path=/; Max-Age=0")
                ok()
            }
            "acceptTerms" -> session?.let {
                accounts.find(it.username)!!.termsVersion = termsVersion
                ok()
            } ?: error(NO_SESSION, "Not logged in")
            "forgotPassword" -> {
                val account = accounts.find(request.str("username"))
                if (account != null && account.birthDate == request.str("birthDate") && account.email.equals(request.str("email"), true)) ok()
                else error(NO_MATCH, "No player matches these details")
            }
            "changePassword" -> changePassword(exchange, request)
            "validateLocation" -> session?.let { validateLocation(accounts.find(it.username)!!, request) } ?: error(NO_SESSION, "Not logged in")
            else -> error(UNKNOWN_CALL, "Unknown call")
        }
        send(exchange, reply)
    }

    private fun login(exchange: HttpExchange, request: JsonObject): JsonObject {
        val username = request.str("username")
        val account = accounts.find(username) ?: return error(UNKNOWN_USER, "Unknown username")
        val externalUser = accounts.redeemExternalToken(request.str("externalToken"))
        val byToken = request.str("tempToken")?.let { isUmsToken(account.username, it) } == true
        if (externalUser == null && !byToken && account.password != request.str("password")) {
            return error(WRONG_PASSWORD, "Wrong username or password")
        }
        if (externalUser != null && !externalUser.equals(account.username, true)) {
            return error(WRONG_PASSWORD, "The token belongs to another player")
        }
        if (account.gamStopSelfExcluded) {
            return error(GAMSTOP, "Self-excluded").apply {
                add("actions", JsonObject().apply { add("messages", messages(listOf("gamstop_self_excluded" to "You are self-excluded through GAMSTOP."))) })
            }
        }
        if (account.passwordExpired) return error(PASSWORD_EXPIRED, "Your password has expired, please change it")
        startSession(exchange, account)
        val reply = ok().apply { addProperty("flowId", UUID.randomUUID().toString()) }
        if (account.pendingMessages.isNotEmpty()) {
            reply.add("actions", JsonObject().apply { add("messages", messages(account.pendingMessages.map { "info" to it })) })
            account.pendingMessages.clear()
        }
        return reply
    }

    private fun startSession(exchange: HttpExchange, account: StandInAccount): Session {
        val session = Session(account.username)
        sessions[session.sessionToken] = session
        val loginCookie = UUID.randomUUID().toString()
        loginCookies[loginCookie] = account.username
        exchange.responseHeaders.add("Set-Cookie", "$SESSION=${session.sessionToken}; Path=/")
        exchange.responseHeaders.add("Set-Cookie", "$LOGIN=$loginCookie; Path=/; Max-Age=2592000")
        return session
    }

    private fun restore(exchange: HttpExchange, loginCookie: String?): Session? =
            loginCookie?.let { loginCookies[it] }?.let { accounts.find(it) }?.let { startSession(exchange, it) }

    private fun authTokens(exchange: HttpExchange, session: Session?): JsonObject {
        session ?: return error(NO_SESSION, "Not logged in")
        val account = accounts.find(session.username)!!
        if (account.termsVersion != termsVersion) {
            return error(TERMS, "Please accept the terms and conditions").apply {
                addProperty("termsUrl", "$baseUrl/terms/$termsVersion.html")
                addProperty("termsVersion", termsVersion)
            }
        }
        val tokens = JsonObject()
        for (system in SYSTEMS) {
            tokens.addProperty(system, token(session, system).str("token"))
        }
        return ok().apply {
            addProperty("username", account.username)
            addProperty("sessionToken", session.sessionToken)
            add("tokens", tokens)
        }
    }

    private fun token(session: Session, system: String): JsonObject =
            ok().apply { addProperty("token", session.tokens.getOrPut(system) { UUID.randomUUID().toString() }) }

    private fun changePassword(exchange: HttpExchange, request: JsonObject): JsonObject {
        val account = accounts.find(request.str("username")) ?: return error(UNKNOWN_USER, "Unknown username")
        if (account.password != request.str("oldPassword")) return error(WRONG_PASSWORD, "Wrong username or password")
        val newPassword = request.str("newPassword")
        if (newPassword.isNullOrEmpty() || newPassword == account.password) return error(WEAK_PASSWORD, "Choose a new password")
        account.password = newPassword
        account.passwordExpired = false
        startSession(exchange, account)
        return ok()
    }

    private fun validateLocation(account: StandInAccount, request: JsonObject): JsonObject {
        val transactionId = request.str("transactionId")
        val errorCode = request.get("errorCode")?.takeIf { !it.isJsonNull }?.asInt
        return when {
            errorCode == LICENSE_EXPIRED -> {
                licence = licence(System.currentTimeMillis() + LICENCE_LIFETIME_MS)
                ok().apply { add("velveTecData", velveTec(0, null)) }
            }
            errorCode != null -> ok().apply { add("userErrors", userErrors("Your location could not be checked (error $errorCode)")) }
            transactionId != null -> if (transactions.remove(transactionId) != null && !request.str("geoPacket").isNullOrEmpty()) {
                ok().apply { add("velveTecData", velveTec(NEXT_CHECK_MS, transactionId)) }
            } else {
                ok().apply { add("userErrors", userErrors("Unknown geolocation transaction")) }
            }
            request.has("latitude") && request.has("longitude") -> {
                val (south, west, north, east) = licensedArea.toList()
                val latitude = request.get("latitude").asDouble
                val longitude = request.get("longitude").asDouble
                if (latitude !in south..north || longitude !in west..east) {
                    return ok().apply { add("userErrors", userErrors("Play is not allowed from your location")) }
                }
                if (!account.geolocationRequired) return ok()
                val id = UUID.randomUUID().toString()
                transactions[id] = id
                ok().apply { add("velveTecData", velveTec(0, id)) }
            }
            else -> error(UNKNOWN_CALL, "No location given")
        }
    }

    private fun velveTec(nextCheckIn: Long, transactionId: String?) = JsonObject().apply {
        addProperty("nextCheckIn", nextCheckIn)
        addProperty("transactionId", transactionId)
        addProperty("license", licence)
    }

    private fun userErrors(message: String) = JsonObject().apply {
        add("userErrors", JsonArray().apply { add(JsonObject().apply { addProperty("message", message) }) })
    }

    /** The native games' files by game id and file name, served as /games/<id>/<file> (e.g. a package's zip). */
    val gameFiles = ConcurrentHashMap<String, Map<String, ByteArray>>()

    /** The operator's app files by name, served as /apps/<name>. */
    val appFiles = ConcurrentHashMap<String, ByteArray>()

    /** Told of each request for a native game's file (its path, and whether it was served). */
    var onGameFile: (path: String, served: Boolean) -> Unit = { _, _ -> }

    /**
     * GET /games/broken?username=&token=: the player's unfinished games; POST /games/kill ends them;
     * GET /games/<id>/<file>: a native game's file.
     */
    private fun handleGames(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/games/").split("/")
        if (path.size == 2) {
            val file = gameFiles[path[0]]?.get(path[1])
            onGameFile(exchange.requestURI.path, file != null)
            file(exchange, file)
            return
        }
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val account = accounts.find(query["username"])
        val session = sessions.values.firstOrNull { s -> s.tokens.values.contains(query["token"]) }
        if (account == null || (session == null || !session.username.equals(account.username, true))
                && !trustedTokens(account.username, query["token"] ?: "")) {
            send(exchange, error(NO_SESSION, "Not logged in"))
            return
        }
        val reply = when (exchange.requestURI.path) {
            "/games/broken" -> ok().apply {
                add("games", JsonArray().apply { account.brokenGames.forEach { add(JsonObject().apply { addProperty("gameId", it) }) } })
            }
            "/games/kill" -> ok().also { account.killedWindowSessions += account.brokenGames }
            else -> error(UNKNOWN_CALL, "Unknown call")
        }
        send(exchange, reply)
    }

    private fun messages(messages: List<Pair<String, String>>) = JsonArray().apply {
        messages.forEach { (template, text) -> add(JsonObject().apply { addProperty("templateId", template); addProperty("message", text) }) }
    }

    private fun cookies(exchange: HttpExchange): Map<String, String> =
            exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }.map { it.trim() }
                    .filter { it.contains("=") }.associate { it.substringBefore("=") to it.substringAfter("=") }

    private fun send(exchange: HttpExchange, reply: JsonObject) {
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun ok() = JsonObject().apply { addProperty("errorCode", 0) }


    private fun error(code: Int, message: String) = JsonObject().apply {
        addProperty("errorCode", code)
        addProperty("errorMessage", message)
    }

    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString

    companion object {
        /** The web login page: its form hands the typed login to the app as an htcmd login command. */
        const val LOGIN_PAGE = """<!DOCTYPE html><html><head><title>Log in</title></head><body>
<form onsubmit="location.href='htcmd://login?username='+encodeURIComponent(this.u.value)+'&password='+encodeURIComponent(this.p.value);return false">
<input name="u" placeholder="Username"><input name="p" type="password" placeholder="Password"><button>Log in</button></form>
</body></html>"""
        const val SESSION = "pasSession"
        /** The long-lived cookie a cookie login presents (the app's Cookies.LOGIN_COOKIE). */
        const val LOGIN = "pasLogin"
        const val UNKNOWN_USER = 1
        const val WRONG_PASSWORD = 2
        const val NO_MATCH = 3
        const val NO_SESSION = 4
        const val WEAK_PASSWORD = 5
        const val PASSWORD_EXPIRED = 9
        const val TERMS = 20
        const val GAMSTOP = 48
        const val UNKNOWN_CALL = 99
        const val LICENSE_EXPIRED = 608
        const val NEXT_CHECK_MS = 600_000L
        const val LICENCE_LIFETIME_MS = 86_400_000L

        /** A licence string that the engine stand-in refuses; it names expiresAt, after which the refusal says it expired. */
        fun licence(expiresAt: Long) = "stand-in-license;expires=$expiresAt;id=${UUID.randomUUID()}"
        val SYSTEMS = listOf("ums", "casinoAuth", "live", "live2", "html", "cashier", "webChat", "pop")
    }
}
