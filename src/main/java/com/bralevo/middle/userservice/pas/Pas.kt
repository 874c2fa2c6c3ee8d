package com.bralevo.middle.userservice.pas

import com.bralevo.middle.analytics.Analytics
import com.bralevo.middle.cookie.Cookies
import com.bralevo.middle.data.Repository
import com.bralevo.middle.frontend.multidomain.MultiDomain
import com.bralevo.middle.network.NetworkConfiguration
import com.bralevo.middle.userservice.CredentialPolicy
import com.bralevo.middle.userservice.external.GamStopUtil
import com.bralevo.middle.userservice.login.ChangePasswordException
import com.bralevo.middle.userservice.login.PasMessagesException
import com.bralevo.middle.userservice.login.TermsAndConditionsException
import com.bralevo.middle.userservice.login.UserAuthService
import com.bralevo.middle.userservice.pas.messages.PassResponseMessage
import com.bralevo.middle.userservice.pas.messages.VelvetecResponseMessage
import com.bralevo.unified.commons.model.LoginCredentials
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.Completable
import io.reactivex.Single
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The PAS login service over HTTP: JSON calls under "/pas/" on the licensee's services domain,
 * the session kept in cookies. Every call blocks, so callers run it off the main thread.
 */
class Pas(
        private val cookies: Cookies,
        private val networkConfiguration: NetworkConfiguration,
        private val multiDomain: MultiDomain,
        private val repository: Repository,
        private val credentialPolicy: CredentialPolicy,
        @Suppress("unused") analytics: Analytics
) : UserAuthService {
    private val gson = Gson()
    /**
     * This is read by getAuthTokens; login and logout both clear it, so after a password login the
     * tokens come from the session, not the stored cookie.
     */
    @Volatile private var loginWithCookies = false
    @Volatile override var flowId: String = ""
        private set

    /**
     * Nothing is cached: every subscription to any of these asks the server again.
     */
    override val sessionTokenCasinoAuth: Single<String> get() = token("casinoAuth")
    override val liveToken: Single<String> get() = token("live")
    override val sessionTokenLive2: Single<String> get() = token("live2")
    override val htmlTempToken: Single<String> get() = token("html")
    override val cashierTempToken: Single<String> get() = token("cashier")
    override val webChatTempToken: Single<String> get() = token("webChat")
    override val popToken: Single<String> get() = token("pop")

    override fun setLoginWithCookies(loginWithCookies: Boolean) {
        this.loginWithCookies = loginWithCookies
    }

    /**
     * Signs in with the password, or with a UMS temp token, or with an external token. A refusal
     * fails with its reason: GamStop self-exclusion, a password to change, or the server's message.
     * Messages the player must see fail the login with PasMessagesException after the session
     * has started.
     */
    override fun login(userName: String, password: String?, tempToken: String?, externalToken: String?, blackBox: String?): Completable =
            Completable.fromAction {
                // This is cleared first, so a later getAuthTokens uses this login's session even
                // if a cookie login was set before.
                loginWithCookies = false
                val body = JsonObject().apply {
                    addProperty("username", credentialPolicy.convertUsername(userName, repository.licenseeEnvironmentConfig))
                    addProperty("password", password)
                    addProperty("tempToken", tempToken?.takeIf { it.isNotEmpty() })
                    addProperty("externalToken", externalToken?.takeIf { it.isNotEmpty() })
                    addProperty("blackBox", blackBox)
                    addProperty("casinoName", networkConfiguration.casinoName)
                    addProperty("clientType", networkConfiguration.clientType)
                }
                val reply = call("login", body, LoginReply::class.java)
                // This runs before the error code is read, so anything it throws replaces the
                // refusals below.
                GamStopUtil.ensureNotSelfExcluded(reply, repository.licenseeSettings.gamstopTemplates)
                when (reply.errorCode) {
                    OK -> Unit
                    // With an expired password, flowId keeps its old value.
                    PASSWORD_EXPIRED -> throw ChangePasswordException(reply.errorMessage)
                    else -> throw PasException(reply)
                }
                // flowId is set before the messages check, so a login that fails with
                // PasMessagesException still has its flow id. A missing id becomes "".
                flowId = reply.flowId ?: ""
                // A null actions, a null messages array or an empty one all let the login
                // complete.
                reply.actions?.messages?.takeIf { it.isNotEmpty() }?.let { throw PasMessagesException(it) }
            }

    /**
     * Asks the session (or, for a cookie login, the stored login cookie) for the tokens of the
     * other systems; the UMS one goes into the credentials.
     */
    override fun getAuthTokens(credentials: LoginCredentials): Completable = Completable.fromAction {
        val reply = call("getAuthTokens", JsonObject().apply { addProperty("withCookies", loginWithCookies) }, AuthTokensReply::class.java)
        // This must come before check, which would turn the terms code into a plain PasException.
        if (reply.errorCode == TERMS_AND_CONDITIONS) {
            throw TermsAndConditionsException(reply.termsUrl, reply.termsVersion)
        }
        check(reply)
        // A reply without a "ums" token leaves an empty string, never null.
        credentials.umsAuthToken = reply.tokens?.get("ums") ?: ""
    }

    override fun acceptTermsAndConditions(): Completable =
            Completable.fromAction { check(call("acceptTerms", JsonObject(), PassResponseMessage::class.java)) }

    override fun forgotPassword(userName: String, dateOfBirth: String, email: String): Completable = Completable.fromAction {
        check(call("forgotPassword", JsonObject().apply {
            addProperty("username", credentialPolicy.convertUsername(userName, repository.licenseeEnvironmentConfig))
            addProperty("birthDate", dateOfBirth)
            addProperty("email", email)
        }, PassResponseMessage::class.java))
    }

    override fun changePassword(userName: String, oldPassword: String, newPassword: String): Completable = Completable.fromAction {
        check(call("changePassword", JsonObject().apply {
            addProperty("username", credentialPolicy.convertUsername(userName, repository.licenseeEnvironmentConfig))
            addProperty("oldPassword", oldPassword)
            addProperty("newPassword", newPassword)
        }, PassResponseMessage::class.java))
    }

    /** Ends the PAS session; without a session or a connection there is nothing to end. */
    override fun logout(): Completable = Completable.fromAction {
        // The state is cleared before the call, so it is gone even when the call fails.
        loginWithCookies = false
        flowId = ""
        // With no cookie for the logout URL there is no session to end, so no request is made.
        if (cookies.get(url("logout")) != null) {
            try {
                // A non-OK errorCode in the reply is ignored here. A non-200 status arrives as an
                // IOException and is swallowed too.
                call("logout", JsonObject(), PassResponseMessage::class.java)
            } catch (e: IOException) {
                // The session ends on the server side on its own.
            }
        }
    }

    /**
     * The errorCode is not checked; the caller reads errorCode and userErrors itself.
     */
    override fun sendValidateLocation(longitude: Double?, latitude: Double?, errorCode: Int?, transactionId: String?, geoPacket: String?): VelvetecResponseMessage =
            call("validateLocation", JsonObject().apply {
                addProperty("longitude", longitude)
                addProperty("latitude", latitude)
                addProperty("errorCode", errorCode)
                addProperty("transactionId", transactionId)
                addProperty("geoPacket", geoPacket)
            }, VelvetecResponseMessage::class.java)

    private fun token(system: String): Single<String> = Single.fromCallable {
        val reply = call("getToken", JsonObject().apply { addProperty("system", system) }, TokenReply::class.java)
        check(reply)
        // A reply without a token yields "", not null.
        reply.token ?: ""
    }

    private fun check(reply: PassResponseMessage) {
        if (reply.errorCode != OK) throw PasException(reply)
    }

    private fun url(call: String) = multiDomain.processUrl("/pas/$call")

    /**
     * Any status but 200 fails with an IOException naming the call, e.g. "PAS login: HTTP 503";
     * the body and cookies of such a reply are not read.
     */
    private fun <T> call(name: String, body: JsonObject, type: Class<T>): T {
        val url = url(name)
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // The connect and each read time out separately after 30 s, so one call can take
            // longer than 30 s in total.
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Content-Type", "application/json")
            // The session cookie is stored under the full call URL, so logout's check above uses
            // the same key.
            cookies.get(url)?.let { connection.setRequestProperty("Cookie", it) }
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("PAS $name: HTTP ${connection.responseCode}")
            }
            // The header names are matched ignoring case. The cookies are saved before the body is
            // parsed, so they are kept even if parsing fails.
            cookies.save(url, connection.headerFields.entries.filter { "Set-Cookie".equals(it.key, true) }.flatMap { it.value })
            return connection.inputStream.use { gson.fromJson(it.reader(Charsets.UTF_8), type) }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Gson fills these reply classes by reflection; a field missing from the JSON stays null.
     */
    private class LoginReply : PassResponseMessage() {
        val flowId: String? = null
    }

    private class AuthTokensReply : PassResponseMessage() {
        val termsUrl: String? = null
        val termsVersion: String? = null
        val tokens: Map<String, String>? = null
    }

    private class TokenReply : PassResponseMessage() {
        val token: String? = null
    }

    /** A PAS refusal, with the server's own message. */
    class PasException(val errorCode: Int, message: String?) : Exception(message) {
        constructor(reply: PassResponseMessage) : this(reply.errorCode, reply.errorMessage)
    }

    private companion object {
        const val OK = 0
        const val PASSWORD_EXPIRED = 9
        const val TERMS_AND_CONDITIONS = 20
        const val TIMEOUT_MS = 30_000
    }
}
