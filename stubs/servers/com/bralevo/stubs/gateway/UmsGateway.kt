/*
 * Stand-in for the UMS and casino gateway (the real server can't be had here): a WebSocket
 * server on 127.0.0.1 speaking the app's protocol, one JSON message a frame,
 * {"ID":type,"umid":number,...}. It keeps accounts and checks passwords, issues session and
 * temporary tokens and checks them when they come back, tells the real time, answers player and
 * login info, logs out (or ends a player's sessions itself and says so), finds usernames by birth
 * date and e-mail, keeps waiting messages, bonuses and balances, and reminds a player who chose a
 * reality check how long the session has lasted (Stop logs out), and gives the logged-in players a
 * notice about their game window session when asked to, taking their answers. Tokens the PAS and
 * Facebook-connect stand-ins issue are taken when a test joins them.
 */
package com.bralevo.stubs.gateway

import com.bralevo.system.common.types.messages.MessagesEnum
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.Closeable
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class UmsGateway(val accounts: List<Account> = defaultAccounts()) : Closeable {

    /** A waiting message; a "bonusConfirmation" one offers the bonus of its id. */
    class Waiting(val id: String, val kind: String, val type: String?, val message: String)

    class Bonus(val description: String, val amount: Long, var accepted: Boolean = false)

    /**
     * One player. termsVersion is the terms version the player must have accepted to log in;
     * externalToken is what an outside sign-in gives for this player; realityCheckSeconds is the
     * period of the player's reality-check reminders, if any.
     */
    class Account(val userName: String, val password: String, val email: String, val birthDate: String,
                  val currency: String, var balance: Long, val termsVersion: String? = null,
                  val externalToken: String? = null, val realityCheckSeconds: Long? = null) {
        var acceptedTerms: String? = null
        var loginTime: String? = null
        var previousLoginTime: String? = null
        val signupDate = "2020-01-01 10:00:00.000"
        val waiting = CopyOnWriteArrayList<Waiting>()
        val bonuses = ConcurrentHashMap<String, Bonus>()
        val pushRegistrations = ConcurrentHashMap<String, String>()
    }

    private val server = MockWebServer()
    private val gson = Gson()
    private val umid = AtomicInteger()
    private val sessions = ConcurrentHashMap<String, Account>()
    private val tempTokens = ConcurrentHashMap<String, String>()

    private val connections = CopyOnWriteArrayList<Connection>()
    private val timer = Executors.newSingleThreadScheduledExecutor()

    /**
     * Tokens another service (the PAS stand-in) issued for a player, as (userName, token) -> valid;
     * the gateway takes them as its own temporary tokens.
     */
    @Volatile var trustedTempTokens: (String, String) -> Boolean = { _, _ -> false }

    /** Outside sign-in tokens (the Facebook-connect stand-in's), as (userName, token) -> valid. */
    @Volatile var trustedExternalTokens: (String, String) -> Boolean = { _, _ -> false }

    /** True when [token] is a temporary token of a session of [userName]. */
    fun isTempToken(userName: String, token: String) = tempTokens[token]?.let { sessions[it] }?.userName == userName

    /** Ends the sessions of [userName] on the server side and tells the client (UMS and casino). */
    fun forceLogout(userName: String) {
        for (connection in connections.filter { it.account?.userName == userName }) {
            connection.session?.let { sessions.remove(it) }
            connection.session = null
            connection.send(MessagesEnum.UMSGW_UMSLogoutNotification, emptyMap())
        }
    }

    /** The players' answers to pushed player dialogs, as "dialogId/userInput". */
    val dialogAnswers = CopyOnWriteArrayList<String>()

    /** The players' answers to window-session notices, as "windowSessionId/actionId/answer". */
    val windowSessionAnswers = CopyOnWriteArrayList<String>()
    @Volatile var onWindowSessionAnswer: (String) -> Unit = {}
    private val windowSessions = AtomicInteger()

    /** Gives each logged-in player a notice about a window session, with an action to accept or decline. */
    fun windowSessionNotice(message: String) {
        for (connection in connections.filter { it.account != null }) {
            connection.send(MessagesEnum.PlayerDialogNotification, mapOf("data" to mapOf("dialogInfoJson" to gson.toJson(mapOf(
                    "feature" to WINDOW_SESSION, "windowSessionId" to "ws-${windowSessions.incrementAndGet()}",
                    "actionId" to "confirm", "message" to message, "manualClose" to true)))))
        }
    }

    /** Usernames sent to players who forgot theirs, as (e-mail, username). */
    val sentUsernames = CopyOnWriteArrayList<Pair<String, String>>()

    val url: String get() = "ws://127.0.0.1:${server.port}/gateway"

    fun start(): UmsGateway {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(Connection())
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    override fun close() {
        timer.shutdownNow()
        server.shutdown()
    }

    fun account(userName: String) = accounts.first { it.userName == userName }

    private fun now(pattern: String = TIME) = SimpleDateFormat(pattern, Locale.UK).format(Date())

    /** One client connection, with its session. */
    private inner class Connection : WebSocketListener() {
        var session: String? = null
        var pendingTerms: Account? = null
        lateinit var socket: WebSocket

        val account: Account? get() = session?.let { sessions[it] }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            connections.add(this)
        }

        /** Ends the close the app started (a reconnect), so the connection does not linger. */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            connections.remove(this)
            webSocket.close(code, null)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val request = JsonParser.parseString(text).asJsonObject
            handle(request.get("ID").asInt, request)
        }

        fun send(type: MessagesEnum, fields: Map<String, Any?>) = sendId(type.id, fields)

        fun sendId(id: Int, fields: Map<String, Any?>) {
            socket.send(gson.toJson(mapOf("ID" to id, "umid" to umid.incrementAndGet()) + fields))
        }

        fun error(type: MessagesEnum, code: Int, description: String) =
                send(type, mapOf("data" to mapOf("errorCode" to code, "errorDescription" to description)))

        fun login(account: Account) {
            if (account.termsVersion != null && account.acceptedTerms != account.termsVersion) {
                pendingTerms = account
                send(MessagesEnum.UMSGW_LoginResponse, mapOf("data" to mapOf("username" to account.userName,
                        "validationInfo" to mapOf("_type" to "TermsAndCondsNotificationInfo",
                                "tcVersionUrl" to "https://127.0.0.1/terms/${account.termsVersion}",
                                "termVersionReference" to account.termsVersion))))
                return
            }
            val token = UUID.randomUUID().toString()
            sessions[token] = account
            session = token
            account.previousLoginTime = account.loginTime
            account.loginTime = now()
            send(MessagesEnum.UMSGW_LoginResponse, mapOf("data" to mapOf("sessionToken" to token,
                    "username" to account.userName, "currencyCode" to account.currency, "realMode" to true,
                    "previousLoginTime" to account.previousLoginTime)))
            sessionStart = System.currentTimeMillis()
            remind(account)
        }

        var sessionStart = 0L
        /** The reality-check reminders sent and not answered yet, as dialog id -> session. */
        val reminders = ConcurrentHashMap<String, String>()

        /** The next reality-check reminder of the session, a player dialog, after the player's period. */
        fun remind(account: Account) {
            val token = session ?: return
            val period = account.realityCheckSeconds ?: return
            timer.schedule({
                if (session == token) {
                    val id = UUID.randomUUID().toString()
                    reminders[id] = token
                    val seconds = (System.currentTimeMillis() - sessionStart) / 1000
                    send(MessagesEnum.PlayerDialogNotification, mapOf("data" to mapOf("dialogInfoJson" to gson.toJson(mapOf(
                            "feature" to REALITY_CHECK, "dialogId" to id,
                            "message" to "You have been logged in for $seconds seconds. Continue playing?")))))
                }
            }, period, TimeUnit.SECONDS)
        }

        fun handle(id: Int, r: JsonObject) {
            fun s(name: String) = r.get(name)?.takeUnless { it.isJsonNull }?.asString
            val me = account
            when (id) {
                MessagesEnum.UMSGW_LoginRequest.id ->
                    accounts.firstOrNull { it.userName == s("userName") && it.password == s("password") }?.let { login(it) }
                            ?: error(MessagesEnum.UMSGW_LoginErrorResponse, 1, "Wrong username or password")
                MessagesEnum.UMSGW_LoginWithTempTokenRequest.id ->
                    (tempTokens[s("tempToken")]?.let { sessions[it] }?.takeIf { it.userName == s("userName") }
                            ?: accounts.firstOrNull { it.userName == s("userName") && trustedTempTokens(it.userName, s("tempToken") ?: "") })
                            ?.let { login(it) } ?: error(MessagesEnum.UMSGW_LoginErrorResponse, 2, "Unknown token")
                MessagesEnum.UMSGW_LoginByExternalTokenRequest.id ->
                    accounts.firstOrNull { it.userName == s("userName") && ((it.externalToken != null && it.externalToken == s("externalToken"))
                            || trustedExternalTokens(it.userName, s("externalToken") ?: "")) }
                            ?.let { login(it) } ?: error(MessagesEnum.UMSGW_LoginErrorResponse, 2, "Unknown token")
                MessagesEnum.UMSGW_AcceptTermsAndConditionsRequest.id -> {
                    val pending = pendingTerms
                    if (pending != null && pending.termsVersion == s("versionReference")) {
                        pending.acceptedTerms = pending.termsVersion
                        pendingTerms = null
                        login(pending)
                    } else {
                        error(MessagesEnum.UMSGW_LoginErrorResponse, 3, "No such terms to accept")
                    }
                }
                MessagesEnum.UMSGW_GetTemporaryAuthenticationTokenRequest.id -> {
                    val owner = sessions[s("sessionToken")]
                    if (owner != null && owner.userName == s("userName")) {
                        val token = UUID.randomUUID().toString()
                        tempTokens[token] = s("sessionToken")!!
                        send(MessagesEnum.UMSGW_GetTemporaryAuthenticationTokenResponse, mapOf("data" to mapOf("token" to token)))
                    } else {
                        error(MessagesEnum.UMSGW_GetTemporaryAuthenticationTokenErrorResponse, 2, "Unknown session token")
                    }
                }
                MessagesEnum.UMSGW_LogoutRequest.id -> {
                    val token = session
                    if (token == null) {
                        error(MessagesEnum.UMSGW_LogoutErrorResponse, 4, "Not logged in")
                    } else {
                        sessions.remove(token)
                        tempTokens.values.removeIf { it == token }
                        session = null
                        send(MessagesEnum.UMSGW_LogoutResponse, emptyMap())
                    }
                }
                // LiveServerTimeRequestMessage, answered as the security gateway's server time.
                23512 -> send(MessagesEnum.SecurityServerTimeResponse, mapOf("serverTimeInfo" to mapOf("time" to now())))
                MessagesEnum.ServerTimeRequest.id -> send(MessagesEnum.ServerTimeResponse, mapOf("serverTimeInfo" to mapOf("time" to now())))
                MessagesEnum.UMSGW_GetPlayerInfoRequest.id ->
                    me?.let { send(MessagesEnum.UMSGW_GetPlayerInfoResponse, mapOf("data" to mapOf("currency" to it.currency,
                            "language" to "en", "signupDate" to it.signupDate, "tcVersion" to it.acceptedTerms))) }
                            ?: error(MessagesEnum.UMSGW_GetPlayerInfoErrorResponse, 4, "Not logged in")
                MessagesEnum.UMSGW_GetPlayerLoginInfoRequest.id ->
                    me?.let { send(MessagesEnum.UMSGW_GetPlayerLoginInfoResponse, mapOf("data" to mapOf("username" to it.userName,
                            "loginTime" to it.loginTime, "previousLoginTime" to it.previousLoginTime))) }
                            ?: error(MessagesEnum.UMSGW_GetPlayerLoginInfoErrorResponse, 4, "Not logged in")
                MessagesEnum.UMSGW_UMSForgotUsernameRequest.id -> {
                    val found = accounts.firstOrNull { it.email.equals(s("email"), true) && it.birthDate == s("verificationBirthDate") }
                    if (found == null) {
                        error(MessagesEnum.UMSGW_ForgotUsernameErrorResponse, 5, "Unknown e-mail or birth date")
                    } else {
                        sentUsernames.add(found.email to found.userName)
                        send(MessagesEnum.UMSGW_ForgotUsernameResponse, emptyMap())
                    }
                }
                MessagesEnum.UMSGW_RegisterPushApplicationRequest.id ->
                    me?.let {
                        it.pushRegistrations[s("deviceId")!!] = s("pushId")!!
                        send(MessagesEnum.UMSGW_RegisterPushApplicationResponse, mapOf("data" to mapOf("registrationId" to "${it.userName}/${s("deviceId")}")))
                    } ?: error(MessagesEnum.UMSGW_RegisterPushApplicationErrorResponse, 4, "Not logged in")
                MessagesEnum.UMSGW_GetDynamicBalancesRequest.id -> me?.let { account ->
                    send(MessagesEnum.UMSGW_GetDynamicBalancesResponse, mapOf("data" to mapOf("currencyCode" to account.currency,
                            "balances" to r.getAsJsonArray("balanceTypes").associate { it.asString to account.balance })))
                }
                MessagesEnum.LoginWithTokenRequest.id ->
                    if (tempTokens[s("token")]?.let { sessions[it] }?.userName == s("userName") || trustedTempTokens(s("userName") ?: "", s("token") ?: "")) {
                        send(MessagesEnum.LoginResponse, mapOf("errorCode" to 0))
                    } else {
                        send(MessagesEnum.LoginResponse, mapOf("errorCode" to 2, "errorMessage" to "Unknown token"))
                    }
                MessagesEnum.WaitingMessagesRequest.id -> {
                    if (me == null) {
                        error(MessagesEnum.WaitingMessagesErrorResponse, 4, "Not logged in")
                        return
                    }
                    val kinds = r.getAsJsonArray("messageTypes").map { it.asString }
                    fun list(kind: String) = me.waiting.filter { it.kind == kind && kind in kinds }
                            .map { mapOf("id" to it.id, "type" to it.type, "message" to it.message) }
                    send(MessagesEnum.WaitingMessagesResponse, mapOf("data" to mapOf("waitingLogins" to list("login"),
                            "waitingAlerts" to list("alert"), "waitingDialogs" to list("bonus"),
                            "waitingDialogMessages" to list("logout") + list("beforeLogout"),
                            "waitingToasterMessages" to emptyList<Any>())))
                }
                MessagesEnum.AcceptDialogRequest.id -> me?.let { account ->
                    dialogAnswers += "${s("dialogID")}/${s("userInput")}"
                    // A reality check's answer: Stop ends the session, Continue waits for the next.
                    if (reminders.remove(s("dialogID")) == session) {
                        if (s("userInput") == STOP) forceLogout(account.userName) else remind(account)
                    }
                    account.waiting.removeIf { it.id == s("dialogID") }
                    val bonus = account.bonuses[s("dialogID")]
                    if (bonus != null && !bonus.accepted && s("userInput") == ACCEPT) {
                        bonus.accepted = true
                        account.balance += bonus.amount
                    }
                }
                MessagesEnum.UMSGW_SubmitAdvancedDialogRequest.id -> if (me != null) {
                    "${s("windowSessionId")}/${s("actionId")}/${s("buttonId")}".let {
                        windowSessionAnswers += it
                        onWindowSessionAnswer(it)
                    }
                }
                MessagesEnum.BonusDetailRequest.id ->
                    me?.bonuses?.get(s("remoteBonusId"))?.let {
                        send(MessagesEnum.BonusDetailResponse, mapOf("data" to mapOf("bonusId" to s("remoteBonusId"),
                                "description" to it.description, "amount" to it.amount, "currencyCode" to me.currency,
                                "accepted" to it.accepted)))
                    } ?: error(MessagesEnum.BonusDetailErrorResponse, 6, "Unknown bonus")
                MessagesEnum.ExtendedGameAdvisorRequest.id -> send(MessagesEnum.ExtendedGameAdvisorResponse,
                        mapOf("data" to mapOf("gameId" to s("gameId"),
                                "recommendedGames" to if (sessions.containsKey(s("sessionToken"))) GAMES - s("gameId") else emptyList())))
            }
        }
    }

    companion object {
        const val TIME = "yyyy-MM-dd HH:mm:ss"
        const val ACCEPT = "accept"
        const val REALITY_CHECK = "realityCheck"
        const val WINDOW_SESSION = "windowSession"
        const val STOP = "stop"
        val GAMES = listOf("roulette", "blackjack", "baccarat", "slots")

        fun defaultAccounts() = listOf(
                Account("ann", "secret1", "ann@example.com", "1990-01-02", "EUR", 10_000, externalToken = "ext-ann").apply {
                    waiting.add(Waiting("bonus-1", "bonus", "bonusConfirmation", "Take a 5 EUR bonus?"))
                    bonuses["bonus-1"] = Bonus("Welcome bonus", 500)
                    waiting.add(Waiting("alert-1", "alert", null, "Welcome back"))
                },
                Account("bob", "hunter2", "bob@example.com", "1985-05-06", "GBP", 2_500, termsVersion = "tc-2",
                        realityCheckSeconds = 10))
    }
}
