/*
 * Supplies the value for each URL template tag from user credentials and config in the repository,
 * from middle-layer services, from the query parameters given at construction, or from fixed
 * strings. Tags that are known locally return a String at once. Tags that need tokens or URL
 * lookups return an RxJava Single, so the caller must subscribe and wait for the result. The
 * repository and network configuration are captured from the MiddleLayer once, but their contents
 * are read again on each call, so every answer reflects the state at that moment. The class is
 * open and its helpers are protected, so subclasses can override single tags and reach the same
 * context, layer and repository.
 */
package com.bralevo.middle.urltemplate

import android.content.Context
import android.text.TextUtils

import com.appsflyer.AppsFlyerLib
import com.bralevo.middle.MiddleLayer
import com.bralevo.middle.analytics.appsflyer.AppsFlyerConversionData
import com.bralevo.middle.data.Repository
import com.bralevo.middle.network.NetworkConfiguration
import com.bralevo.middle.userservice.CredentialPolicy
import com.bralevo.unified.commons.UrlType

import io.reactivex.Single

import org.json.JSONObject

/**
 * The queryParams map is the only source for the game, table and network tags below.
 */
open class UrlTagHandlerImpl(protected val context: Context, protected val middleLayer: MiddleLayer,
                        private val queryParams: Map<String, String>)
    : UrlTagHandler {
    protected val repository: Repository = middleLayer.repository
    private val networkConfiguration: NetworkConfiguration = middleLayer.network.networkConfiguration
    private val credentialPolicy: CredentialPolicy = CredentialPolicy()

    /**
     * A null login name gives an empty string; otherwise the name is passed through
     * CredentialPolicy together with the licensee environment config.
     */
    override fun handleUserName(): String {
        val loginName = repository.userInfo.loginCredentials.loginName
        return if (loginName == null) {
            ""
        } else credentialPolicy.convertUsername(loginName, repository.licenseeEnvironmentConfig)
    }

    override fun handlePopToken(): Single<String> {
        return middleLayer.userService.casinoPopPassToken
    }

    /**
     * This reads the same real-mode flag as handleSGATypeRealMode, but encodes it as "1" or "0"
     * instead of "real" or "demo".
     */
    override fun handleRealMode(): String {
        return if (middleLayer.userGameService.isRealMode) "1" else "0"
    }

    override fun handleSGATypeRealMode(): String {
        return if (middleLayer.userGameService.isRealMode) "real" else "demo"
    }

    override fun handleLanguage(): String {
        return  middleLayer.languageManager.getLanguageForUrlTemplate(context)
    }

    override fun handleClientType(): String {
        return  networkConfiguration.clientType
    }

    override fun handleCurrency(): String {
        return repository.userInfo.balanceInfo.currencyId
    }

    /**
     * The "game_code" key wins over "gamecode". If neither key is present, the result is an empty
     * string.
     */
    override fun handleGameCode(): String {
        return queryParams["game_code"] ?: queryParams["gamecode"] ?: ""
    }

    override fun handleTableId(): String {
        return queryParams["table_id"] ?: ""
    }

    override fun handleNetworkId(): String {
        return queryParams["network_id"] ?: ""
    }

    override fun handlePhysicalTableId(): String {
        return queryParams["physical_table_id"] ?: ""
    }

    override fun handlePassword(): String {
        return repository.userInfo.loginCredentials.password
    }

    override fun getSGACallBackUrl(): String {
        return "android-app://" + context.applicationInfo.packageName
    }

    /**
     * When the licensee config sets usePassTokenForExternalUrls, the pass token is returned.
     * Otherwise the UMS cashier temp token future is wrapped, and Single.fromFuture blocks the
     * subscribing thread until that future completes.
     */
    override fun handleTempToken(): Single<String> {
        return if (repository.licenseeEnvironmentConfig.usePassTokenForExternalUrls) {
            middleLayer.userService.casinoAuthPassToken
        } else {
            Single.fromFuture(middleLayer.umsService.cashierTempToken.toFuture())
        }
    }

    override fun handleCashierPassToken(): Single<String> {
        return middleLayer.userService.cashierPassToken
    }

    /**
     * The isPassEnabled flag picks between the user service's live temp token and the UMS cashier
     * temp token.
     */
    override fun handleLiveToken(): Single<String> {
        return if (repository.licenseeEnvironmentConfig.isPassEnabled) {
            middleLayer.userService.liveTempToken
        } else {
            Single.fromFuture(middleLayer.umsService.cashierTempToken.toFuture())
        }
    }

    override fun handleLive2Token(): Single<String> {
        return if (repository.licenseeEnvironmentConfig.isPassEnabled) {
            middleLayer.userService.live2TempToken
        } else {
            Single.fromFuture(middleLayer.userService.live2TempToken.toFuture())
        }
    }

    override fun handleHtmlTempToken(): Single<String> {
        return if (repository.licenseeEnvironmentConfig.isPassEnabled) {
            middleLayer.userService.htmlTempToken
        } else {
            Single.fromFuture(middleLayer.userService.htmlTempToken.toFuture())
        }
    }

    override fun closeUrl(): String {
        // The back URL from the feature config is used only if the config exists and the URL is
        // non-empty; in every other case the result is BACK_URL.
        return if (repository.featureConfig != null && !repository.featureConfig.openTheBoxBackUrl.isNullOrEmpty()) repository.featureConfig.openTheBoxBackUrl.toString()
                                                            else BACK_URL
    }

    override fun handleUserIdHash(): String {
        return middleLayer.repository.userInfo.loginCredentials.userHashId
    }

    override fun registrationSuccessUrl(): String {
        return "native_registration_success"
    }

    override fun backUrl(): String {
        return BACK_URL
    }

    override fun handleHtcmd(): String {
        return "1"
    }

    override fun handlePlatform(): String {
        return "android"
    }

    override fun handleHub(): String {
        return "2"
    }

    // Picks the domain whose country list contains the current country code; falls back to the global domain.
    override fun handleDomain(): Single<String> {
        // All three country lists are fetched in one call. Each list is found in the result by the
        // key that urlsConfig holds for its UrlType id.
        return middleLayer.getUrls.getUrlsByType(
                listOf(UrlType.BET365_COUNTRIES, UrlType.SEC_DOMAIN_COUNTRIES, UrlType.GLOBAL_DOMAIN_COUNTRIES)
        ).flatMap {
            val bet365Countries = it[repository.urlsConfig[UrlType.BET365_COUNTRIES.id()]]
            val tierSecDomainCountries = it[repository.urlsConfig[UrlType.SEC_DOMAIN_COUNTRIES.id()]]
            val globalDomainCountries = it[repository.urlsConfig[UrlType.GLOBAL_DOMAIN_COUNTRIES.id()]]
            val currentCountryCode = repository.currentCountryCode
            // An empty country code skips every list and falls through to the global domain.
            if (!TextUtils.isEmpty(currentCountryCode)) {
                // The check is a substring match on the list string, for example "GB" matches
                // "DE,GB,FR". The lists are tried in order, so a code found in both the first and
                // second list gets the first list's domain.
                if (!TextUtils.isEmpty(bet365Countries) && bet365Countries!!.contains(currentCountryCode)) {
                    return@flatMap middleLayer.getUrls.getUrl(UrlType.BET365_DOMAIN)
                } else if (!TextUtils.isEmpty(tierSecDomainCountries) && tierSecDomainCountries!!.contains(currentCountryCode)) {
                    return@flatMap middleLayer.getUrls.getUrl(UrlType.SEC_DOMAIN)
                } else if (!TextUtils.isEmpty(globalDomainCountries) && globalDomainCountries!!.contains(currentCountryCode)) {
                    return@flatMap middleLayer.getUrls.getUrl(UrlType.GLOBAL_DOMAIN)
                }
            }
            // This is reached when no list contains the country code or the code is empty.
            middleLayer.getUrls.getUrl(UrlType.GLOBAL_DOMAIN)
        }
    }

    override fun handleUserSessionId(): String {
        return ""
    }

    override fun handleRemoteIp(): String {
        return ""
    }

    override fun handleCountryCode(): String {
        return repository.currentCountryCode
    }

    override fun handleDeviceModel(): String {
        return "Android"
    }

    /**
     * The result is "true" or "false".
     */
    override fun handleIsAuthenticated(): String {
        return repository.userInfo.isLoggedIn.toString()
    }

    override fun handleAppVersion(): String {
        return repository.aboutInfo!!.versionName
    }

    override fun handleRunType(): String {
        return "nativeapp_android"
    }

    override fun handleDeviceModelLang(): String {
        // For the language "en", this gives "Android-en.json".
        return handleDeviceModel() + "-" + handleLanguage() + ".json"
    }

    override fun handleUkey(): String {
        // The !! operator throws a NullPointerException when no "ukey" custom token is stored; the
        // same holds for "ExternalToken2" below.
        return middleLayer.repository.userInfo.loginCredentials.getCustomToken("ukey")!!
    }

    override fun handleExternalToken(): String {
        return middleLayer.repository.userInfo.loginCredentials.getCustomToken("ExternalToken2")!!
    }

    override fun getAppsFlyerDeviceId(): String {
       return AppsFlyerLib.getInstance().getAppsFlyerUID(context).orEmpty()
    }

    override fun getAppsFlyerConversionData(): String {
        // A null or empty conversion map both lead to an empty string; otherwise the map is
        // serialized as a JSON object.
        val jsonObject = AppsFlyerConversionData.getFullConversionData()?.let { map ->
            if (map.isNotEmpty()) JSONObject(map) else null
        }
        return jsonObject?.toString() ?: ""
    }

    override fun appsflyerAfSub1(): String {
        return ""
    }

    companion object {
        /**
         * This value is shared by backUrl and by the fallback in closeUrl.
         */
        const val BACK_URL = "native_back"
    }

}
