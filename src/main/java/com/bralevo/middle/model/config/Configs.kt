package com.bralevo.middle.model.config

import com.bralevo.middle.model.config.lobby.LobbyCommonStyles
import com.bralevo.middle.model.config.lobby.LobbyContent
import com.bralevo.middle.model.config.lobby.LobbyStyles
import com.bralevo.middle.model.config.lobby.footer.LobbyFooterConfig
import com.bralevo.middle.model.config.promotions.PromotionsContent
import com.bralevo.middle.model.menu.MenuConfig
import com.bralevo.unified.commons.model.LicenseeSettings
import com.bralevo.unified.commons.model.RegulationConfig
import com.bralevo.unified.commons.model.RegulationType

/**
 * The brand config, read by Gson from the brand config JSON; each key is the property's name. The
 * environment config is a file of its own and is set into licenseeEnvironmentConfig.
 */
class Configs {
    /**
     * Reading this before it is set throws UninitializedPropertyAccessException.
     */
    lateinit var licenseeEnvironmentConfig: LicenseeEnvironmentConfig
    lateinit var licenseeSettings: LicenseeSettings
    /**
     * A key missing from the brand config keeps these defaults. The nullable blocks stay null.
     */
    var feature: FeatureConfig = FeatureConfig()
    var moreFromConfig: MoreAppsConfig? = null
    var currencyConfig: CurrencyConfig = CurrencyConfig()
    var lobbyLayoutContent: LobbyContent = LobbyContent()
    var lobbyLayout: LobbyStyles = LobbyStyles()
    var lobbyCommon: LobbyCommonStyles = LobbyCommonStyles()
    var lobbyFooter: LobbyFooterConfig = LobbyFooterConfig()
    var menuConfig: MenuConfig = MenuConfig()
    var promotionsContent: PromotionsContent = PromotionsContent()
    var customHtmlCmdConfig: CustomHtmlCmdConfig? = null
    var inGameLobbyConfig: InGameLobbyConfig? = null
    var gameUIConfig: GameUiConfig = GameUiConfig()
    /**
     * Gson looks for the key "uRLsConfig", spelled exactly as this property.
     */
    var uRLsConfig: UrlsConfig = UrlsConfig()
    var defaultURLs: DefaultUrlsConfig = DefaultUrlsConfig()
    var gamesAutoremovalConfig: GamesAutoremovalConfig = GamesAutoremovalConfig()
    var filters: FiltersConfig = FiltersConfig()
    var regulations: Map<RegulationType, RegulationConfig> = emptyMap()
    /**
     * When the config names no regulation type, this stays DEFAULT.
     */
    var regulationType: RegulationType = RegulationType.DEFAULT
    var gameVersionsConfig: GameVersionsConfig = GameVersionsConfig()
    var licenseeSDK: LicenseeSdkConfig? = null
    var callbackURLsConfig: CallbackUrlsConfig? = null
    var layoutInfo: LayoutInfo = LayoutInfo()
}
