package com.bralevo.unified.splashscreen

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bralevo.middle.configmanager.ConfigJsonParser
import com.bralevo.middle.data.Repository
import com.bralevo.middle.deeplink.DeepLinkHelper
import com.bralevo.middle.model.config.Configs
import com.bralevo.middle.model.config.LicenseeEnvironmentConfig
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.MainActivity
import com.bralevo.unified.R
import com.bralevo.unified.splashscreen.configschooser.ConfigsChooserActivity
import com.velvetec.client.ClientConfig
import java.io.File

/**
 * The launcher. It loads the brand and environment configs bundled in the assets (or, on the QA
 * path, the ones picked in the configs chooser) into the repository, which ends the middle
 * layer's validation, and starts the lobby, handing on a deep link.
 *
 * It is not a BaseActivity: a BaseActivity redirects here until the configs are loaded.
 */
class SplashScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val configsChosen = intent.getBooleanExtra(CONFIGS_CHOSEN, false)
        // CONFIGS_CHOSEN skips the chooser, so the relaunch with the chosen files does not loop
        // back to it.
        if (!configsChosen && resources.getBoolean(R.bool.configs_chooser_enabled)) {
            // The chooser relaunches this screen with the chosen files and the original intent's
            // action and data.
            startActivity(Intent(this, ConfigsChooserActivity::class.java)
                    .putExtra(EXTRA_INITIAL_SPLASH_INTENT, intent))
            finish()
            return
        }
        // On the chosen path both extras must be present, or the !! throws. Either way these name
        // files under the assets.
        val brandPath = if (configsChosen) intent.getStringExtra(LOAD_PHP)!! else BRAND_CONFIG
        val environmentPath = if (configsChosen) intent.getStringExtra(ENV_PATH)!! else ENVIRONMENT_CONFIG
        val middleLayer = (application as LobbyApplication).middleLayer
        // Runs before the lobby starts, so a BaseActivity finds the configs loaded and does not
        // redirect here again.
        loadConfigs(middleLayer.repository, brandPath, environmentPath)
        middleLayer.gameLayer.prepareGames(this)
        startActivity(mainIntent())
        finish()
    }

    private fun loadConfigs(repository: Repository, brandPath: String, environmentPath: String) {
        val parser = ConfigJsonParser()
        // The brand config always comes from the assets. A missing or malformed file throws out of
        // onCreate.
        val configs = assets.open(brandPath).bufferedReader().use { parser.fromJson<Configs>(it, Configs::class.java) }
        // An environment config saved in the files dir under the same name (e.g. by a test host
        // pointing the app at local servers) takes the place of the bundled one.
        val saved = File(filesDir, environmentPath)
        // Even a path chosen in the chooser is looked up in the files dir first.
        configs.licenseeEnvironmentConfig = (if (saved.isFile) saved.inputStream() else assets.open(environmentPath)).bufferedReader().use {
            parser.fromJson<LicenseeEnvironmentConfig>(it, LicenseeEnvironmentConfig::class.java)
        }
        repository.configs = configs
        // Both URLs come from the environment config just read, so a files-dir override also
        // changes them.
        configs.licenseeEnvironmentConfig.let { ClientConfig.setServerUrls(it.velveTecEngineUrl, it.velveTecTrueIpUrl) }
    }

    private fun mainIntent(): Intent {
        val main = Intent(this, MainActivity::class.java)
        if (intent.action == DeepLinkHelper.ACTION_DEEP_LINK_OPEN) {
            // Only deep-link opens pass on action and data; any other launch starts the lobby
            // without them.
            main.action = intent.action
            main.data = intent.data
            main.putExtra(DeepLinkHelper.EXTRA_EXTERNAL_DEEP_LINK_SOURCE, DeepLinkHelper.isExternalDeepLinkSource(intent))
        }
        return main
    }

    companion object {
        const val BRAND_CONFIG = "brand_config.json"
        const val ENVIRONMENT_CONFIG = "environment_config.json"

        // The extras ConfigsChooserActivity reads and sets.
        private const val EXTRA_INITIAL_SPLASH_INTENT = "extra_initial_splash_intent"
        private const val LOAD_PHP = "LOAD_PHP"
        private const val ENV_PATH = "ENV_PATH"
        private const val CONFIGS_CHOSEN = "CONFIGS_CHOSEN"
    }
}
