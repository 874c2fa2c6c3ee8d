/*
 * Lets the user pick a brand and an environment from two spinners, then restarts the splash screen
 * with those choices. A view model publishes the brand list, the environment list and error
 * messages through LiveData. Each list observer rebuilds its spinner's adapter and reselects the
 * path saved last time in the activity's private preferences. The click handler reads both
 * selections and saves them back to those preferences. It then launches SplashScreenActivity with
 * the two paths, plus the action, data and package of the intent this activity received as an
 * extra.
 */
package com.bralevo.unified.splashscreen.configschooser

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.SimpleAdapter
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.R
import com.bralevo.unified.splashscreen.SplashScreenActivity

@Suppress("UNCHECKED_CAST")
class ConfigsChooserActivity : AppCompatActivity() {
    lateinit var brandsSpinner: Spinner
    lateinit var environmentsSpinner: Spinner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.config_chooser_activity)

        // The factory is needed because the view model takes the application's file loader and the
        // application as constructor arguments. ViewModelProviders keeps one instance for this
        // activity across configuration changes, so the factory runs only when none exists yet.
        val viewModel = ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                return ConfigsChooserViewModel((application as LobbyApplication).middleLayer.fileLoader, application) as T
            }
        }).get(ConfigsChooserViewModel::class.java)

        brandsSpinner = findViewById(R.id.brands)
        environmentsSpinner = findViewById(R.id.environments)

        brandsSpinner.prompt = "Brand"
        environmentsSpinner.prompt = "Environment"

        // These are read once here, so a selection saved in onClick only affects later launches of
        // this activity.
        val lastSelectedEnvUrl = getPreferences(Context.MODE_PRIVATE).getString(LAST_SELECTED_ENV, "")
        val lastSelectedBrandUrl = getPreferences(Context.MODE_PRIVATE).getString(LAST_SELECTED_BRAND, "")

        // SimpleAdapter copies each row map's NAME value into the config_name view and its PATH
        // value into config_path, pairing the two arrays by position.
        val from = arrayOf(NAME, PATH)
        val to = intArrayOf(R.id.config_name, R.id.config_path)

        viewModel.brandsLiveData.observe(this, Observer {

            val brandsList = ArrayList<Map<String, String?>>()

            for (brandsUiData in it) {
                brandsList.add(linkedMapOf(NAME to brandsUiData.name, PATH to brandsUiData.path))
            }

            brandsSpinner.adapter = SimpleAdapter(this, brandsList, R.layout.config_chooser_view_item, from, to)

            val brandIndex = it.indexOfFirst { url ->
                url.path == lastSelectedBrandUrl
            }
            // indexOfFirst gives -1 when no path matches, and index 0 is already the spinner's
            // default selection, so only a match past the first entry needs setSelection.
            if (brandIndex > 0) brandsSpinner.setSelection(brandIndex)
        })

        viewModel.environmentsLiveData.observe(this, Observer {

            val environmentsList = ArrayList<Map<String, String?>>()

            for (envUiData in it) {
                environmentsList.add(linkedMapOf(NAME to envUiData.name, PATH to envUiData.path))
            }

            environmentsSpinner.adapter = SimpleAdapter(this, environmentsList, R.layout.config_chooser_view_item, from, to)

            val envIndex = it.indexOfFirst { url ->
                url.path == lastSelectedEnvUrl
            }
            if (envIndex > 0) environmentsSpinner.setSelection(envIndex)
        })

        viewModel.errorLiveData.observe(this, Observer {
            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
        })
    }

    fun onClick(view: View) {

        // selectedItem is the row map built in an observer. It is null before an adapter is set or
        // when the list is empty, and then the click does nothing.
        val brand = brandsSpinner.selectedItem as? Map<*, *>
        val brandPath = brand?.get(PATH) as? String

        val environment = environmentsSpinner.selectedItem as? Map<*, *>
        val environmentPath = environment?.get(PATH) as? String

        if (brandPath != null && environmentPath != null) {
            getPreferences(Context.MODE_PRIVATE).edit().run {
                putString(LAST_SELECTED_BRAND, brandPath)
                putString(LAST_SELECTED_ENV, environmentPath)
                apply()
            }

            val intent = Intent(this, SplashScreenActivity::class.java).also {
                // The extra is optional; without it splashIntent is null and the new intent gets a
                // null action, data and package.
                val splashIntent = this@ConfigsChooserActivity.intent.extras?.get(EXTRA_INITIAL_SPLASH_INTENT) as? Intent
                it.putExtra(LOAD_PHP, brandPath)
                it.putExtra(ENV_PATH, environmentPath)
                it.putExtra(CONFIGS_CHOSEN, true)
                it.action = splashIntent?.action
                it.data = splashIntent?.data
                it.`package` = splashIntent?.`package`
            }

            startActivity(intent)
            // finish removes this chooser, so going back from the splash screen does not return
            // here.
            finish()
        }
    }

    companion object {
        const val EXTRA_INITIAL_SPLASH_INTENT = "extra_initial_splash_intent"

        const val LOAD_PHP = "LOAD_PHP"
        const val ENV_PATH = "ENV_PATH"
        const val CONFIGS_CHOSEN = "CONFIGS_CHOSEN"

        const val LAST_SELECTED_BRAND = "LAST_SELECTED_BRAND"
        const val LAST_SELECTED_ENV = "LAST_SELECTED_ENV"

        const val NAME = "name"
        const val PATH = "path"
    }
}
