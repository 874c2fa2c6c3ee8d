package com.bralevo.middle.settings

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bralevo.middle.lobby.model.AboutInfo
import com.bralevo.middle.settings.Settings.Companion.AGE_VERIFIED
import com.bralevo.middle.settings.Settings.Companion.AUTO_REMOVING_ENABLE
import com.bralevo.middle.settings.Settings.Companion.AUTO_REMOVING_PERIOD
import com.bralevo.middle.settings.Settings.Companion.CREFERER
import com.bralevo.middle.settings.Settings.Companion.CURRENT_LAYOUT
import com.bralevo.middle.settings.Settings.Companion.ENCRYPTED_PASSWORD
import com.bralevo.middle.settings.Settings.Companion.FINGERPRINT_DISABLED_EXPIRATION
import com.bralevo.middle.settings.Settings.Companion.FINGERPRINT_OFFER_DIALOG_SHOWN
import com.bralevo.middle.settings.Settings.Companion.GAME_LIMIT
import com.bralevo.middle.settings.Settings.Companion.GDPR_VERIFIED
import com.bralevo.middle.settings.Settings.Companion.IS_APP_CONFIGURE_BUTTON_CLOSED
import com.bralevo.middle.settings.Settings.Companion.IS_FINGERPRINT_ENABLED
import com.bralevo.middle.settings.Settings.Companion.IS_FIRST_LAUNCH
import com.bralevo.middle.settings.Settings.Companion.IS_GAME_ADVISOR_TEMPORARY_HIDDEN
import com.bralevo.middle.settings.Settings.Companion.IS_LEFT_HANDED
import com.bralevo.middle.settings.Settings.Companion.IS_QUICK_GAME_SWITCHING_TOOLTIP_SHOWN
import com.bralevo.middle.settings.Settings.Companion.IS_REMEMBER_ME_ENABLED
import com.bralevo.middle.settings.Settings.Companion.IS_SERVER_TIME_ENABLED
import com.bralevo.middle.settings.Settings.Companion.IS_SOUND_ENABLED
import com.bralevo.middle.settings.Settings.Companion.LOGIN
import com.bralevo.middle.settings.Settings.Companion.LOGIN_TIMER
import com.bralevo.middle.settings.Settings.Companion.MAIN_SCREEN_FILTERS
import com.bralevo.middle.settings.Settings.Companion.MAIN_SCREEN_SORT
import com.bralevo.middle.settings.Settings.Companion.NOTIFICATION_PERMISSION_DIALOG_SHOWN
import com.bralevo.middle.settings.Settings.Companion.SETTINGS
import com.bralevo.middle.settings.Settings.Companion.SHOW_FINGERPRINT_DIALOG
import com.bralevo.middle.settings.Settings.Companion.USER_NAME
import com.bralevo.middle.settings.Settings.Companion.WIFI_UPDATE_ONLY
import com.bralevo.nativeclient.game.CoreBuildConfig
import io.reactivex.Observable
import io.reactivex.Single
import java.util.Date
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Settings kept in the app's shared preferences file SETTINGS, each under its key.
 */
class SharedPreferencesSettings(private val context: Context) : Settings {
    /**
     * MODE_PRIVATE keeps the file readable by this app only.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)

    override var currentLayout by string(CURRENT_LAYOUT)
    override var isLeftHanded by boolean(IS_LEFT_HANDED)
    /**
     * These are fixed values, never stored, so they have no setter.
     */
    override val favoritesEnabled = true
    override val openCategoryFeatureSupported = true
    override var savedUserName by string(USER_NAME)
    override var isFingerprintEnabled by boolean(IS_FINGERPRINT_ENABLED)
    override var isFingerprintOfferDialogShown by boolean(FINGERPRINT_OFFER_DIALOG_SHOWN)
    /**
     * Defaults to true: the fingerprint offer stays on until it is turned off.
     */
    override var needOfferFingerprintLogin by boolean(SHOW_FINGERPRINT_DIALOG, true)
    override var isQuickGameSwitchingTooltipShown by boolean(IS_QUICK_GAME_SWITCHING_TOOLTIP_SHOWN)
    override var isGameAdvisorTemporaryHidden by boolean(IS_GAME_ADVISOR_TEMPORARY_HIDDEN)
    override var isAppConfigureButtonClosed by boolean(IS_APP_CONFIGURE_BUTTON_CLOSED)
    /**
     * 0 when nothing is stored; the value is written as given, in milliseconds.
     */
    override var fingerprintDisabledExpirationTimeInMillis: Long
        get() = preferences.getLong(FINGERPRINT_DISABLED_EXPIRATION, 0L)
        set(value) = preferences.edit().putLong(FINGERPRINT_DISABLED_EXPIRATION, value).apply()
    /**
     * The default is true, but onAppLaunched overwrites the stored value on every launch.
     */
    override var isFirstLaunch by boolean(IS_FIRST_LAUNCH, true)
    override var gameLimit by int(GAME_LIMIT)
    override var login by string(LOGIN)
    override var encryptedPassword by string(ENCRYPTED_PASSWORD)
    override var creferer by string(CREFERER)
    override var autoRemovingStatus by boolean(AUTO_REMOVING_ENABLE)
    override var autoRemovingPeriod by int(AUTO_REMOVING_PERIOD)
    override var isSoundEnabled by boolean(IS_SOUND_ENABLED, true)
    override var isGdprVerified by boolean(GDPR_VERIFIED)
    override var isRememberMeEnabled by boolean(IS_REMEMBER_ME_ENABLED)
    override var isServerTimeEnabled by boolean(IS_SERVER_TIME_ENABLED)
    override var isAgeVerified by boolean(AGE_VERIFIED)
    override var loginTimer by string(LOGIN_TIMER)
    override var isWifiUpdateOnly by boolean(WIFI_UPDATE_ONLY)
    override var mainScreenSortState by booleanMap(MAIN_SCREEN_SORT)
    override var mainScreenFiltersState by booleanMap(MAIN_SCREEN_FILTERS)
    override var notificationPermissionDialogShown by boolean(NOTIFICATION_PERMISSION_DIALOG_SHOWN)

    /**
     * The installed package's version and build, and its install or update date.
     */
    override val aboutInfo: Single<AboutInfo>
        get() = Single.fromCallable {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // versionCode is deprecated in favour of longVersionCode; a null versionName is shown
            // as empty.
            @Suppress("DEPRECATION")
            AboutInfo(info.versionName ?: "", info.versionCode.toString(), "", Date(info.lastUpdateTime).toString(), CoreBuildConfig.VERSIONS)
        }

    override fun getCustomBool(key: String, defaultValue: Boolean) = preferences.getBoolean(key, defaultValue)

    /**
     * A missing key gives an empty set, never null.
     */
    override fun getCustomStringSet(key: String): Set<String> = preferences.getStringSet(key, null) ?: emptySet()

    /**
     * apply writes to disk in the background; reads in this process see the new value at once.
     */
    override fun setCustomStringSet(key: String, value: Set<String>) = preferences.edit().putStringSet(key, value).apply()

    override fun getCustomString(key: String): String = preferences.getString(key, null) ?: ""

    override fun getCustomInt(key: String) = preferences.getInt(key, 0)

    override fun setCustomInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    override fun setCustomValue(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    override fun setCustomValue(key: String, value: String) = preferences.edit().putString(key, value).apply()

    override fun removeValue(key: String) = preferences.edit().remove(key).apply()

    /**
     * Emits each changed key listed in types until disposed; clearing the file reports a null key,
     * which is skipped.
     */
    override fun observeChanges(vararg types: String): Observable<String> = Observable.create { emitter ->
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key != null && key in types) emitter.onNext(key)
        }
        // SharedPreferences holds listeners weakly, so the cancellable closure is what keeps this
        // one alive until disposal.
        preferences.registerOnSharedPreferenceChangeListener(listener)
        emitter.setCancellable { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    /**
     * The first launch is the one that finds no launch stored yet; isFirstLaunch keeps that answer
     * for the whole run.
     */
    override fun onAppLaunched() {
        // Must run before anything else writes IS_FIRST_LAUNCH this run. The write itself makes
        // the key present: on the first run it is absent, so true is stored; on the second run it
        // is present, so false is stored.
        isFirstLaunch = !preferences.contains(IS_FIRST_LAUNCH)
    }

    /**
     * There is no update service, so no update is ever found.
     */
    override fun checkForUpdates(): Observable<String> = Observable.empty()

    private fun boolean(key: String, defaultValue: Boolean = false) = preference(
            { getBoolean(key, defaultValue) }, { putBoolean(key, it) })

    private fun int(key: String) = preference({ getInt(key, 0) }, { putInt(key, it) })

    /**
     * A missing or null value reads as an empty string, never null.
     */
    private fun string(key: String) = preference({ getString(key, null) ?: "" }, { putString(key, it) })

    /**
     * Stored as a JSON string, for example {"price":true}; a missing key reads as an empty map.
     */
    private fun booleanMap(key: String) = preference<Map<String, Boolean>>(
            { getString(key, null)?.let { Gson().fromJson(it, object : TypeToken<Map<String, Boolean>>() {}.type) } ?: emptyMap() },
            { putString(key, Gson().toJson(it)) })

    /**
     * Nothing is cached: every get reads the preferences, and every set opens a new editor.
     */
    private fun <T> preference(read: SharedPreferences.() -> T, write: SharedPreferences.Editor.(T) -> Unit) =
            object : ReadWriteProperty<Any?, T> {
                override fun getValue(thisRef: Any?, property: KProperty<*>): T = preferences.read()
                // Each set is its own edit and apply, so setting two properties makes two separate
                // writes.
                override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = preferences.edit().apply { write(value) }.apply()
            }
}
