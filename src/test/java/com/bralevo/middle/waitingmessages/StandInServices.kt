package com.bralevo.middle.waitingmessages

import android.os.Looper
import com.bralevo.middle.MiddleLayer
import com.bralevo.middle.configmanager.ConfigJsonParser
import com.bralevo.middle.model.config.Configs
import com.bralevo.middle.model.config.LicenseeEnvironmentConfig
import com.bralevo.middle.userservice.LoginState
import com.bralevo.stubs.gateway.UmsGateway
import com.bralevo.stubs.pas.PasServer
import com.bralevo.stubs.pas.StandInAccount
import com.bralevo.stubs.pas.StandInAccounts
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.endTest
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.InputStreamReader
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's MiddleLayer with the bundled configs pointed at the UMS gateway and PAS stand-ins,
 * which both know the player "ann" (the gateway's players can be given); with passEnabled the app
 * logs in through PAS.
 */
class StandInServices(accounts: List<UmsGateway.Account> = UmsGateway.defaultAccounts(), passEnabled: Boolean = false,
                      brandChanges: JsonObject.() -> Unit = {}) {
    val pas = PasServer(StandInAccounts().apply { add(StandInAccount("ann", "secret1")) }).start()
    val gateway = UmsGateway(accounts).start()
    val app = RuntimeEnvironment.getApplication() as LobbyApplication
    val middle: MiddleLayer get() = app.middleLayer
    private val states = CopyOnWriteArrayList<LoginState>()

    init {
        gateway.trustedTempTokens = { user, token -> pas.isUmsToken(user, token) }
        pas.trustedTokens = { user, token -> gateway.isTempToken(user, token) }
        val parser = ConfigJsonParser()
        // brandChanges edits the bundled brand JSON before it is parsed into Configs.
        val brand = JsonParser.parseReader(InputStreamReader(app.assets.open("brand_config.json"))).asJsonObject.apply(brandChanges)
        val environment = JsonParser.parseReader(InputStreamReader(app.assets.open("environment_config.json"))).asJsonObject
        environment.addProperty("gatewayUrl", gateway.url)
        environment.addProperty("servicesUrl", pas.baseUrl)
        environment.addProperty("passEnabled", passEnabled)
        middle.repository.configs = parser.fromJson(brand.toString(), Configs::class.java).apply {
            licenseeEnvironmentConfig = parser.fromJson(environment.toString(), LicenseeEnvironmentConfig::class.java)
        }
        // Checked up front so a first login does not fail for want of a network state.
        middle.network.checkNetworkConnection().blockingAwait()
        // Only the states are kept, for awaitState.
        middle.userService.loginEventObservable.subscribe { states += it.loginState }
    }

    fun close() {
        endTest()
        gateway.close()
        pas.stop()
    }

    fun idleUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun awaitState(state: LoginState) {
        // Only the latest state is compared, not the whole list.
        idleUntil("$state") { states.lastOrNull() == state }
    }

    fun login() {
        middle.userService.login("ann", "secret1", emptyMap())
        awaitState(LoginState.LoggedIn)
    }

    fun logout() {
        middle.userService.logout()
        awaitState(LoginState.LoggedOut)
    }
}
