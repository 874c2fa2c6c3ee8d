/*
 * Holds the app's configuration and session state in memory, mostly as properties that read and
 * write straight through to a single Configs object. Configs must be assigned before any of those
 * properties is used, and isConfigInitialized lets callers check this first. The SDK config is
 * cached on first read. It is taken from Configs or, failing that, from the wrapped data source,
 * and each write goes to all three places. The promotions banner and game-versions properties
 * derive extra state rather than only passing values through.
 */
package com.bralevo.middle.data

import com.bralevo.middle.lobby.model.AboutInfo
import com.bralevo.middle.model.config.CallbackUrlsConfig
import com.bralevo.middle.model.config.CommandParamsMapping
import com.bralevo.middle.model.config.Configs
import com.bralevo.middle.model.config.CurrencyConfig
import com.bralevo.middle.model.config.CustomHtmlCmdConfig
import com.bralevo.middle.model.config.DefaultUrlsConfig
import com.bralevo.middle.model.config.ErrorConfig
import com.bralevo.middle.model.config.FeatureConfig
import com.bralevo.middle.model.config.FiltersConfig
import com.bralevo.middle.model.config.GameUiConfig
import com.bralevo.middle.model.config.GameVersionsConfig
import com.bralevo.middle.model.config.GamesAutoremovalConfig
import com.bralevo.middle.model.config.InGameLobbyConfig
import com.bralevo.middle.model.config.InstallerConfig
import com.bralevo.middle.model.config.LanguagesConfig
import com.bralevo.middle.model.config.LicenseeEnvironmentConfig
import com.bralevo.middle.model.config.LicenseeSdkConfig
import com.bralevo.middle.model.config.MoreAppsConfig
import com.bralevo.middle.model.config.UrlsConfig
import com.bralevo.middle.model.config.lobby.LobbyCommonStyles
import com.bralevo.middle.model.config.lobby.LobbyContent
import com.bralevo.middle.model.config.lobby.LobbyStyles
import com.bralevo.middle.model.config.lobby.footer.LobbyFooterConfig
import com.bralevo.middle.model.config.promotions.PromotionsBannerConfig
import com.bralevo.middle.model.config.promotions.PromotionsPageContentConfig
import com.bralevo.middle.model.menu.MenuConfig
import com.bralevo.nativeclient.game.CoreBuildConfig
import com.bralevo.unified.commons.model.LicenseeSettings
import com.bralevo.unified.commons.model.RegulationConfig
import com.bralevo.unified.commons.model.UserInfo
import java.util.Collections
import java.util.UUID

/**
 * Implements RepositoryDataSource itself while wrapping another one, which it uses to load and
 * persist the SDK config.
 */
class Repository(
    private val sharedPreferencesDataSource: RepositoryDataSource
) : RepositoryDataSource {

    /**
     * Every property below that delegates to configs throws UninitializedPropertyAccessException
     * if it is used before this is assigned.
     */
    lateinit var configs: Configs
    lateinit var rawConfig: String

    /**
     * Synchronized map, so entries can be added or read from several threads without external
     * locking; unlike a concurrent map it takes the null values its type allows.
     */
    val rawConfigJsonMapping: MutableMap<Class<out Any>, String?> = Collections.synchronizedMap(HashMap())

    val isConfigInitialized: Boolean
        get() = ::configs.isInitialized
    val userInfo: UserInfo = UserInfo()

    var errorConfig: ErrorConfig? = null
    var currentCountryCode: String = ""
    /**
     * Generated once per Repository instance, so it stays fixed for that instance's lifetime.
     */
    val clientSessionId: String = UUID.randomUUID().toString()
    var languagesConfig: LanguagesConfig = LanguagesConfig()
    var aboutInfo: AboutInfo? = null
    var installerConfig: InstallerConfig? = null
    var commandParamsMapping: CommandParamsMapping? = null
    var callbackUrlsConfig: CallbackUrlsConfig? = null
    var adapterJs: String? = ""

    /**
     * Null means "not loaded yet", so if neither source has a config, each getSdkConfig call looks
     * it up again.
     */
    private var sdkConfig: LicenseeSdkConfig? = null
    private var promotionBannerConfig: PromotionsBannerConfig = PromotionsBannerConfig()

    val licenseeEnvironmentConfig: LicenseeEnvironmentConfig
        get() = configs.licenseeEnvironmentConfig

    val featureConfig: FeatureConfig
        get() = configs.feature

    var moreAppsConfig: MoreAppsConfig?
        get() = configs.moreFromConfig
        set(value) {
            configs.moreFromConfig = value
        }

    val currencyConfig: CurrencyConfig
        get() = configs.currencyConfig

    var content: LobbyContent
        get() = configs.lobbyLayoutContent
        set(value) {
            configs.lobbyLayoutContent = value
        }

    var styles: LobbyStyles
        get() = configs.lobbyLayout
        set(value) {
            configs.lobbyLayout = value
        }

    var commonStyles: LobbyCommonStyles
        get() = configs.lobbyCommon
        set(value) {
            configs.lobbyCommon = value
        }

    val footerConfig: LobbyFooterConfig
        get() = configs.lobbyFooter

    var menuConfig: MenuConfig
        get() = configs.menuConfig
        set(value) {
            configs.menuConfig = value
        }

    val licenseeSettings: LicenseeSettings
        get() = configs.licenseeSettings

    var promotionsBannerConfig: PromotionsBannerConfig
        get() {
            // The banner list is built only while banners is null, by wrapping the single Configs
            // banner in a one-element list; once it is set, later changes to Configs are not
            // picked up. If Configs has no banner either, banners stays null and the check runs
            // again on the next read.
            if (promotionBannerConfig.banners == null) {
                configs.promotionsContent.banner?.let {
                    promotionBannerConfig.banners = mutableListOf(it)
                }
            }
            return promotionBannerConfig
        }
        set(value) {
            // Replaces the cached object outright; if the new value has null banners, the next
            // read fills them from Configs.
            promotionBannerConfig = value
        }

    var promotionsPageContentConfig: PromotionsPageContentConfig
        get() = configs.promotionsContent.page
        set(value) {
            configs.promotionsContent.page = value
        }

    val customHtmlCmdConfig: CustomHtmlCmdConfig?
        get() = configs.customHtmlCmdConfig

    val inGameLobbyConfig: InGameLobbyConfig?
        get() = configs.inGameLobbyConfig

    var gameUiConfig: GameUiConfig
        get() = configs.gameUIConfig
        set(value) {
            configs.gameUIConfig = value
        }

    val urlsConfig: UrlsConfig
        get() = configs.uRLsConfig

    var defaultUrlsConfig: DefaultUrlsConfig
        get() = configs.defaultURLs
        set(value) {
            configs.defaultURLs = value
        }

    val gamesAutoremovalConfig: GamesAutoremovalConfig
        get() = configs.gamesAutoremovalConfig

    val filtersConfig: FiltersConfig
        get() = configs.filters

    /**
     * Looks up the regulations map by the configured regulationType and throws
     * IllegalStateException when there is no entry for that key.
     */
    val regulationConfig: RegulationConfig
        get() = configs.regulations[configs.regulationType] ?: error("Regulation config is missed")

    var gameVersionsConfig: GameVersionsConfig
        get() = configs.gameVersionsConfig
        set(value) {
            // Stores the new versions first and then rebuilds aboutInfo. Version name, build
            // number and date are kept, coreVersion is replaced by the game engine version (or an
            // empty string when there is none), and versions is set to CoreBuildConfig.VERSIONS.
            // aboutInfo must already be set, or the !! calls throw.
            configs.gameVersionsConfig = value
            aboutInfo = AboutInfo(
                versionName = aboutInfo!!.versionName,
                buildNumber = aboutInfo!!.buildNumber,
                coreVersion = value.getGameEngineVersion() ?: "",
                date = aboutInfo!!.date,
                versions = CoreBuildConfig.VERSIONS
            )
        }

    override fun getSdkConfig(): LicenseeSdkConfig? {
        if (sdkConfig == null) {
            // A value in Configs takes priority over the persisted one, and whichever is found is
            // cached for later calls.
            sdkConfig = configs.licenseeSDK ?: sharedPreferencesDataSource.getSdkConfig()
        }
        return sdkConfig
    }

    /**
     * Updates the cache, then Configs, then persistent storage, so the next read returns the new
     * value without a fallback lookup; configs must be initialized or the second step throws.
     */
    override fun setSdkConfig(sdkConfig: LicenseeSdkConfig?) {
        this.sdkConfig = sdkConfig
        configs.licenseeSDK = sdkConfig
        sharedPreferencesDataSource.setSdkConfig(sdkConfig)
    }

    override fun requireLicenseeSdkConfig(): LicenseeSdkConfig {
        // Throws NullPointerException when neither Configs nor the data source provides an SDK
        // config.
        return getSdkConfig()!!
    }

    fun isWatermarkOnLoadingScreenEnabled():Boolean {
        // Uses whatever currentCountryCode holds at call time, and inherits regulationConfig's
        // exception when no regulation entry matches.
        return regulationConfig.isWatermarkOnLoadingScreenEnabled(currentCountryCode)
    }

}
