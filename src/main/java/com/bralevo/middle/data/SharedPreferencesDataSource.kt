package com.bralevo.middle.data

import android.content.Context
import com.bralevo.middle.configmanager.ConfigJsonParser
import com.bralevo.middle.model.config.LicenseeSdkConfig

/**
 * Keeps the SDK config as JSON in the app's shared preferences; null removes it.
 */
class SharedPreferencesDataSource(context: Context, private val parser: ConfigJsonParser) : RepositoryDataSource {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Null when nothing has been stored.
     */
    override fun getSdkConfig(): LicenseeSdkConfig? =
            preferences.getString(SDK_CONFIG, null)?.let { parser.fromJson(it, LicenseeSdkConfig::class.java) }

    override fun setSdkConfig(sdkConfig: LicenseeSdkConfig?) {
        preferences.edit().apply {
            // Null removes the key, so a later read gives null rather than a stored value.
            if (sdkConfig == null) remove(SDK_CONFIG) else putString(SDK_CONFIG, parser.toJson(sdkConfig))
        }.apply()
    }

    /**
     * error() throws IllegalStateException.
     */
    override fun requireLicenseeSdkConfig(): LicenseeSdkConfig = getSdkConfig() ?: error("No SDK config is stored")

    companion object {
        private const val PREFERENCES = "repository"
        private const val SDK_CONFIG = "sdkConfig"
    }
}
