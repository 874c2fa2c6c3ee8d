/*
 * Declares the contract for the app's stored preferences: typed properties for layout, login,
 * fingerprint, sound, sorting, filters and similar flags, plus key-based custom getters and
 * setters for values that have no property. observeChanges lets callers subscribe to changes for
 * given key strings. The companion object collects the key strings used for these values. The
 * implementation decides where values live and how defaults are chosen, except for getCustomBool,
 * whose caller passes the default.
 */
package com.bralevo.middle.settings

import com.bralevo.middle.lobby.model.AboutInfo
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Interface for working with application settings. Allows to store, get, subscribe to the changes and all other
 * storage-like functionality
 */
interface Settings {

    var currentLayout: String

    var isLeftHanded: Boolean

    val favoritesEnabled: Boolean

    val openCategoryFeatureSupported: Boolean

    /**
     * Delivered as a Single, so reading it yields one asynchronous result or error rather than a
     * stored value.
     */
    val aboutInfo: Single<AboutInfo>

    var savedUserName: String

    var isFingerprintEnabled: Boolean

    var isFingerprintOfferDialogShown: Boolean

    var needOfferFingerprintLogin: Boolean

    var isQuickGameSwitchingTooltipShown: Boolean

    var isGameAdvisorTemporaryHidden: Boolean

    var isAppConfigureButtonClosed: Boolean

    /**
     * Only the boolean getter takes a default from the caller; the string, int and set getters
     * leave the fallback to the implementation.
     */
    fun getCustomBool(key: String, defaultValue: Boolean): Boolean

    fun getCustomStringSet(key: String): Set<String>

    fun setCustomStringSet(key: String, value: Set<String>)

    /**
     * SOURCE retention means the annotation is dropped at compile time and is seen only by
     * source-level tooling.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class Type

    fun getCustomString(key: String): String

    fun getCustomInt(key: String): Int

    fun setCustomInt(key: String, value: Int)

    /**
     * Holds milliseconds as a Long; an Int would overflow after about 24.8 days of milliseconds.
     */
    var fingerprintDisabledExpirationTimeInMillis: Long

    /**
     * Overloaded by value type, so the static type of value picks between the Boolean and String
     * versions.
     */
    fun setCustomValue(key: String, value: Boolean)

    fun setCustomValue(key: String, value: String)

    fun removeValue(key: String)

    /**
     * Being vararg, it accepts several keys or none; what an empty call observes is up to the
     * implementation.
     */
    fun observeChanges(vararg types: String): Observable<String>

    fun onAppLaunched()

    var isFirstLaunch: Boolean

    fun checkForUpdates(): Observable<String>

    var gameLimit: Int

    var login: String

    var encryptedPassword: String

    var creferer: String

    var autoRemovingStatus: Boolean

    var autoRemovingPeriod: Int

    var isSoundEnabled: Boolean

    var isGdprVerified: Boolean

    var isRememberMeEnabled: Boolean

    var isServerTimeEnabled: Boolean

    var isAgeVerified: Boolean

    var loginTimer: String

    var isWifiUpdateOnly: Boolean

    /**
     * Each entry pairs a name with a Boolean flag.
     */
    var mainScreenSortState: Map<String, Boolean>

    var mainScreenFiltersState: Map<String, Boolean>

    var notificationPermissionDialogShown: Boolean

    companion object {

        /**
         * The string values do not always follow the constant names, for example
         * AUTO_REMOVING_ENABLE is "autoPeriodEnable"; changing a string changes the key it names,
         * so values saved under the old string would no longer match.
         */
        const val CREDENTIALS_SAVED_BY_FINGERPRINT = "credentialsSavedByFingerprint"
        const val ENCRYPTED_PASSWORD = "encryptedPassword"
        const val IS_FINGERPRINT_ENABLED = "isFingerprintEnabled"
        const val FINGERPRINT_DISABLED_EXPIRATION = "fingerprintDisabledExpiration"
        const val FINGERPRINT_NOT_NOW_ANSWERS_COUNT = "fingerprintNotNowAnswersCount"
        const val FINGERPRINT_OFFER_DIALOG_SHOWN = "fingerprintOfferDialogShown"
        const val SHOW_FINGERPRINT_DIALOG = "showFingerprintDialog"
        const val IS_QUICK_GAME_SWITCHING_TOOLTIP_SHOWN = "isQuickGameSwitchingTooltipShown"
        const val IS_GAME_ADVISOR_TEMPORARY_HIDDEN = "isGameAdvisorTemporaryHidden"
        const val IS_APP_CONFIGURE_BUTTON_CLOSED = "isAppConfigureButtonClosed"

        // App settings

        const val IS_LEFT_HANDED = "isLeftHanded"
        /**
         * It has no matching property in this interface, so through this interface it can be used
         * only with the custom key-based methods.
         */
        const val HIDE_BALANCE_IN_LOBBY = "HideBalanceInLobby"
        const val IS_SOUND_ENABLED = "isSoundEnabled"
        const val MAIN_SCREEN_SORT = "SortingParams"
        const val MAIN_SCREEN_FILTERS = "FilterParams"
        const val IS_SERVER_TIME_ENABLED = "isServerTimeEnabled"
        const val IS_REMEMBER_ME_ENABLED = "isRememberMeEnabled"
        const val GDPR_VERIFIED = "gdprVerified"
        const val AGE_VERIFIED = "ageVerified"
        const val IS_FIRST_LAUNCH = "isFirstLaunch"
        const val NOTIFICATION_PERMISSION_DIALOG_SHOWN = "NOTIFICATION_PERMISSION_DIALOG_SHOWN"
        const val LOGIN = "login"
        const val AUTO_REMOVING_ENABLE = "autoPeriodEnable"
        const val AUTO_REMOVING_PERIOD = "autoPeriodRemove"
        const val CREFERER = "creferer"
        const val GAME_LIMIT = "game_limit"
        const val LOGIN_URL_SET = "loginUrlSet"
        const val LAST_CLEAR_CACHE_DATE = "lastClearCacheDate"
        const val LOGIN_TIMER = "loginTimer"
        const val USER_NAME = "userName"
        const val CURRENT_LAYOUT = "currentLayout"
        const val SETTINGS = "settings"

        // Wifi
        const val WIFI_UPDATE_ONLY = "wifi_update_only"
    }
}
