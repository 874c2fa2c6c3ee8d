package com.bralevo.host

import android.content.Context
import com.bralevo.gameplatform.NCGamePlatform
import com.bralevo.middle.userservice.UserServiceImpl
import com.bralevo.middle.userservice.facebook.Facebook
import com.bralevo.stubs.games.GamePageServer
import com.bralevo.stubs.gateway.UmsGateway
import com.bralevo.stubs.jackpot.JackpotServer
import com.bralevo.stubs.pas.FbAuthServer
import com.bralevo.stubs.pas.PasServer
import com.bralevo.stubs.pas.StandInAccount
import com.bralevo.stubs.pas.StandInAccounts
import com.bralevo.unified.LobbyApplication
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velvetec.servers.GeoEngineServer
import com.velvetec.servers.TrueIpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.HttpsURLConnection

/**
 * Starts the stand-in servers of stubs/servers on free 127.0.0.1 ports and points the app at them:
 * the bundled environment config, with their addresses, is saved in the app's files dir, where
 * the splash screen's config loader looks first.
 */
object StandIns {
    private const val ENVIRONMENT_CONFIG = "environment_config.json"

    lateinit var gateway: UmsGateway
    lateinit var pas: PasServer
    lateinit var fbAuth: FbAuthServer
    lateinit var jackpots: JackpotServer
    lateinit var geoEngine: GeoEngineServer
    lateinit var trueIp: TrueIpServer
    lateinit var gamePages: GamePageServer

    fun start(context: Context) {
        gateway = UmsGateway().start()
        // The PAS login service knows the gateway's players, with the same passwords.
        val accounts = StandInAccounts()
        gateway.accounts.forEach { accounts.add(StandInAccount(it.userName, it.password, it.birthDate, it.email)) }
        pas = PasServer(accounts).start()
        // Each server accepts the other's tokens, so a temp token from the gateway logs in at PAS
        // and a PAS token is taken by the gateway. Both servers must be started before these
        // lambdas are set.
        pas.trustedTokens = { user, token -> gateway.isTempToken(user, token) }
        gateway.trustedTempTokens = { user, token -> pas.isUmsToken(user, token) }
        // This is set after PAS starts because the terms version comes from the running server.
        accounts.find("ann")!!.termsVersion = pas.termsVersion
        // With PAS the terms are PAS's: bob has yet to accept them there, not on the gateway.
        gateway.account("bob").acceptedTerms = gateway.account("bob").termsVersion
        fbAuth = FbAuthServer(accounts, pas).start()
        jackpots = JackpotServer(30).start()
        geoEngine = GeoEngineServer()
        trueIp = TrueIpServer()
        gamePages = GamePageServer().start()

        val environment = context.assets.open(ENVIRONMENT_CONFIG).bufferedReader().use {
            JsonParser.parseReader(it) as JsonObject
        }
        pas.urls["login"] = "${pas.baseUrl}/login"
        for (page in listOf("deposit", "registration", "krise", "chat")) pas.urls[page] = "${pas.baseUrl}/pages/$page"
        for (type in listOf("html5", "live")) pas.urls[type] = "${gamePages.baseUrl}/$type?game=[gamecode]&real=0&token={temptoken}"
        // The game server's package of the native game "roulettepro": the shipped roulette's files;
        // the same files as the roulette's package "roulette", at version 2 on the server.
        val roulette = zip(context.assets.list("games/roulette")!!.associateWith { name -> context.assets.open("games/roulette/$name").use { it.readBytes() } })
        pas.gameFiles["roulettepro"] = mapOf("roulettepro.zip" to roulette)
        // The app that the bundled brand's app promotion offers (a placeholder file: nothing installs it).
        pas.appFiles["com.bralevo.sports.apk"] = ByteArray(64 * 1024)
        // "roulettegold" needs a core class that this build lacks.
        pas.gameFiles["roulettegold"] = mapOf("roulettegold.zip" to zip(mapOf(NCGamePlatform.VERSIONS_FILE to "roulettegold=1\n".toByteArray(),
                NCGamePlatform.GAME_FILE to "coreClass=com.bralevo.ngm.games.roulettegold.RouletteGoldCore\n".toByteArray())))
        pas.onGameFile = { path, served -> println("game server: $path" + if (served) "" else " (not found)") }
        gateway.onWindowSessionAnswer = { println("gateway: window session answer $it") }
        // The server lists "roulette" at version 2, and the device copy written below lists
        // version 1, so the app sees a newer version on the server.
        pas.gameFiles["roulette"] = mapOf(NCGamePlatform.VERSIONS_FILE to "roulette=2\n".toByteArray(), "roulette.zip" to roulette)
        pas.urls["promotions_images"] = "${pas.baseUrl}/images"
        pas.urls["sga"] = "${gamePages.baseUrl}/sga?game=[gamecode]"
        environment.addProperty("gatewayUrl", gateway.url)
        environment.addProperty("servicesUrl", pas.baseUrl)
        environment.addProperty("jackpotUrl", "${jackpots.url}/jackpots")
        environment.addProperty("velveTecEngineUrl", geoEngine.url)
        environment.addProperty("velveTecTrueIpUrl", trueIp.url)
        // This is written only after every address above is added. Each start overwrites the file,
        // so ports from an earlier run are not kept.
        File(context.filesDir, ENVIRONMENT_CONFIG).writeText(environment.toString())
        // The device ran an earlier build, whose native games are still there.
        File(context.filesDir, "games/build-0.9/roulette/${NCGamePlatform.VERSIONS_FILE}").apply { parentFile!!.mkdirs() }.writeText("roulette=1\n")
        // The brand's Facebook-connect domain is a resource: the app's Facebook helper is pointed at
        // the stand-in, whose certificate is trusted for the run.
        HttpsURLConnection.setDefaultSSLSocketFactory(fbAuth.clientSslContext.socketFactory)
        // The context must be the LobbyApplication; any other context fails with a
        // ClassCastException.
        val middle = (context as LobbyApplication).middleLayer
        // This reaches the private field by name, so renaming "facebook" in UserServiceImpl makes
        // it throw NoSuchFieldException.
        UserServiceImpl::class.java.getDeclaredField("facebook").apply { isAccessible = true }
                .set(middle.userService, Facebook.getInstance(fbAuth.environment, middle.analytics, middle)!!.apply { init() })
    }

    /** A package of the game server: the files, zipped. */
    private fun zip(files: Map<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip -> files.forEach { (name, content) -> zip.putNextEntry(ZipEntry(name)); zip.write(content) } }
    }.toByteArray()

    /**
     * This must follow start(); an unset lateinit server throws
     * UninitializedPropertyAccessException.
     */
    fun stop() {
        gateway.close()
        pas.stop()
        fbAuth.stop()
        jackpots.stop()
        geoEngine.close()
        trueIp.close()
        gamePages.stop()
    }
}
