/*
 * Holds per-licensee settings read from JSON under the keys given in each @SerializedName,
 * exposing most of them as plain properties. A few raw values are private and reach callers only
 * through derived getters: chat type and default balance type fall back to constants, while the
 * default currency throws when it is missing. The language helpers check device or given locales
 * against supportedLanguages. getBalances flattens the list of balance maps into one ordered map
 * and caches it once it has been built from non-empty config.
 */
package com.bralevo.unified.commons.model

import android.content.Context
import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import com.bralevo.middle.features.chat.ChatType
import com.bralevo.middle.features.freshchat.FreshChatFeatureConfig
import com.bralevo.utils.LanguageUtils
import java.util.Locale

/**
 * autoplayDialogEnabled also accepts the alternate key autoplay_limits_enabled, so either JSON
 * name fills the same property.
 */
class LicenseeSettings(
        @SerializedName("location_check_enabled")
        val isLocationCheckEnabled: Boolean = false,

        @SerializedName("location_check_type")
        val locationCheckType: Int = 0,

        @SerializedName("country_codes_black_list")
        val countryCodesBlackList: List<String>? = null,

        @SerializedName("server_time_enabled")
        val isServerTimeEnabled: Boolean = false,

        @SerializedName("server_time_enabled_by_default")
        val isServerTimeEnabledByDefault: Boolean = false,

        @SerializedName("custom_status_bar_enabled")
        val isCustomStatusBarEnabled: Boolean = false,

        @SerializedName("country_codes_white_list")
        val countryCodesWhiteList: List<String>? = null,

        @SerializedName("supported_languages")
        val supportedLanguages: List<String> = emptyList(),

        @SerializedName("default_language")
        val defaultLanguage: String? = null,

        @SerializedName("gameLockScreen")
        val gameLockScreen: GameLockScreen? = null,

        @SerializedName("show_login_on_start")
        val showLoginOnStart: Boolean = false,

        @SerializedName("language_selector_enabled")
        val isLanguageSelectorEnabled: Boolean = false,

        @SerializedName("external_cashier")
        val isExternalCashier: Boolean = false,

        @SerializedName("licensee_name")
        val licenseeName: String = "",

        @SerializedName("brand_name")
        val brandName: String? = null,

        @SerializedName("show_local_time")
        val showLocalTime: Boolean = false,

        @SerializedName("show_user_name_in_game")
        val showUserName: Boolean = false,

        @SerializedName("splash_video_url")
        val splashVideoUrl: String? = null,

        @SerializedName("reality_check_in_lobby_enabled")
        val isRealityCheckInLobbyEnabled: Boolean = false,

        @SerializedName("skip_terms_and_conditions_dialog")
        val isSkipTermsAndConditionsDialog: Boolean = false,

        @SerializedName("expanded_balances")
        val balancesConfig: List<Map<String, String>>? = null,

        @SerializedName("enable_multiple_games")
        val isEnableMultipleGames: Boolean = false,

        @SerializedName("last_login_enabled")
        val isLastLoginEnabled: Boolean = false,

        @SerializedName("last_login_header_time_enabled")
        val isLastLoginHeaderTimeEnabled: Boolean = false,

        @SerializedName("nickname_support")
        val isNicknameSupport: Boolean = false,

        @SerializedName("check_url_enabled")
        val isCheckUrlEnabled: Boolean = true,

        @SerializedName("show_loading_on_external_web_pages")
        val isShowLoadingOnExternalWebPages: Boolean = false,

        @SerializedName("skip_loading_on_external_web_pages_start")
        val isSkipLoadingOnExternalPageStart: Boolean = false,

        @SerializedName("gamstop_templates")
        val gamstopTemplates: List<String>? = null,

        @SerializedName("broken_games")
        val brokenGameConfig: BrokenGameConfig? = null,

        @SerializedName("clock_visibility")
        val isGameClockEnable: Boolean = false,

        @SerializedName("clock_time_format")
        val dateFormat: String? = null,

        @SerializedName("default_currency")
        private val default_currency: String? = null,

        @SerializedName("game_menu_footer_enabled")
        val gameMenuFooterEnabled: Boolean = false,

        @SerializedName(value = "autoplay_confirmation_enabled", alternate = ["autoplay_limits_enabled"])
        val autoplayDialogEnabled: Boolean = false,

        @SerializedName("reality_check_enabled")
        val realityCheckEnabled: Boolean = false,

        @SerializedName("panic_button_enabled")
        val panicButtonEnabled: Boolean = false,

        @SerializedName("time_and_loss_enabled")
        val timeAndLossEnabled: Boolean = false,

        @SerializedName("netloss_cooldown_enabled")
        val netLossCoolDownEnabled: Boolean = false,

        @SerializedName("htmlRegulationPanelAllowedGameTechnologies")
        val htmlRegulationPanelAllowedGameTechnologies: Set<GameInfo.GameTechnology> = emptySet(),

        @SerializedName("fresh_chat_feature_config")
        val freshChatConfig: FreshChatFeatureConfig? = null,

        @SerializedName("chat_type")
        private val chatTypeVal: ChatType? = ChatType.NONE,

        @SerializedName("balance_default_type")
        private val balanceDefaultTypeVal: String? = null
) {
    // Becomes true only after a non-empty balancesConfig has been copied into balances. While it
    // is false, getBalances rebuilds the map on every call.
    private var balancesInitialized: Boolean = false
    // Assigned only inside getBalances, so that call must come before any other read of this
    // property.
    private lateinit var balances: MutableMap<String, String>

    // A null chatTypeVal falls back to ChatType.NONE, so callers always get a non-null value.
    val chatType: ChatType get() = chatTypeVal ?: ChatType.NONE

    // Null and empty both give CASINO_GAMING_BALANCE. For example, "" gives
    // "casino_gaming_balance" and "sports" stays "sports".
    val defaultBalanceType: String get() = if (balanceDefaultTypeVal.isNullOrEmpty()) CASINO_GAMING_BALANCE else balanceDefaultTypeVal

    val defaultCurrencyCode: String get() {
        val currency = default_currency
        // Blank values such as "  " are rejected as well, so callers must ensure the setting is
        // present or handle IllegalStateException.
        if (currency == null || currency.isBlank()) {
            throw IllegalStateException("default_currency is absent in LicenseeSettings")
        }
        return currency
    }

    // Uses the device language when supported, otherwise the licensee's default language.
    fun getLanguageForLocale(context: Context): String? {
        val configuration = context.resources.configuration
        val locale = configuration.locale
        // Chinese locales get a dedicated code from LanguageUtils, and all other locales get the
        // generic code.
        var language: String? = if (LanguageUtils.isChineseLanguage(locale)) {
            LanguageUtils.getChineseLanguageCode(locale)
        } else {
            LanguageUtils.getLanguageCodeForLocale(locale)
        }
        // The fallback order is this object's defaultLanguage, then
        // LanguageUtils.getLanguageForLicensee(), then the device language itself.
        var licenseeSettingsDefaultLang: String? = LanguageUtils.getLanguageForLicensee()

        if (this.defaultLanguage != null) {
            licenseeSettingsDefaultLang = this.defaultLanguage
        }

        if (licenseeSettingsDefaultLang == null) {
            licenseeSettingsDefaultLang = language
        }

        // Only the all-lowercase and all-uppercase forms of the device code are compared. The !!
        // throws NullPointerException if LanguageUtils returned null.
        val contains = supportedLanguages.contains(language!!.lowercase(Locale.getDefault()))
                || supportedLanguages.contains(language.uppercase(Locale.getDefault()))

        if (!contains) {
            // With device "fr", supported ["en","de"] and defaultLanguage "en", the result is
            // "en". If both default sources are null, the fallback is the device code, so "fr" is
            // returned anyway.
            language = licenseeSettingsDefaultLang
        }

        return language
    }

    // Returns the supported entry with its own spelling when it equals Locale.toString() ignoring
    // case. For example, Locale("en","GB") gives "en_GB", which matches an entry "EN_gb", and
    // "EN_gb" is returned.
    fun getLanguageWithCountryCode(locale: Locale): String? {
        // An empty locale string skips the search, so an empty entry in supportedLanguages is
        // never returned.
        if (!TextUtils.isEmpty(locale.toString())) {
            for (language in supportedLanguages) {
                if (locale.toString().equals(language, true)) {
                    return language
                }
            }
        }
        // Null means no supported entry matched.
        return null
    }

    // The comparison ignores case, and a null country code counts as not Australia, so the
    // watermark stays enabled.
    fun isWatermarkOnLoadingScreenEnabled(countryCode: String?): Boolean =
            !AUSTRALIA_COUNTRY_CODE.equals(countryCode, true)

    fun getBalances(): Map<String, String> {
        if (!balancesInitialized) {
            // LinkedHashMap keeps keys in the order they first appear across the config maps.
            balances = LinkedHashMap()
            if (balancesConfig != null && balancesConfig.isNotEmpty()) {
                for (map in balancesConfig) {
                    for (key in map.keys) {
                        // Later maps overwrite earlier ones for duplicate keys, and null values
                        // become empty strings. For example, [{a:1},{a:2,b:null}] gives {a=2, b=}.
                        balances[key] = map[key] ?: ""
                    }
                }
                // The result is cached only when config is non-empty. With null or empty config,
                // each call returns a new empty map.
                balancesInitialized = true
            }
        }
        // The mutable map is returned typed as a read-only Map.
        return balances
    }

    companion object {
        /**
         * Compared ignoring case in isWatermarkOnLoadingScreenEnabled.
         */
        private const val AUSTRALIA_COUNTRY_CODE = "AU"
        /**
         * Public, so callers can recognise the fallback value returned by defaultBalanceType.
         */
        const val CASINO_GAMING_BALANCE = "casino_gaming_balance"
    }

}
