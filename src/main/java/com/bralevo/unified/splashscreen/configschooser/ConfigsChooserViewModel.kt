package com.bralevo.unified.splashscreen.configschooser

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.bralevo.middle.configmanager.FileLoader
import com.bralevo.middle.model.config.LoadUrls

/**
 * The brand and environment configs the file loader lists, each CDN's files named after it; a
 * list that can't be read is reported through errorLiveData.
 */
class ConfigsChooserViewModel(fileLoader: FileLoader, application: Application) : AndroidViewModel(application) {

    class ConfigUiData(val name: String, val path: String)

    private val brands = MutableLiveData<List<ConfigUiData>>()
    private val environments = MutableLiveData<List<ConfigUiData>>()
    private val error = MutableLiveData<String>()

    val brandsLiveData: LiveData<List<ConfigUiData>> = brands
    val environmentsLiveData: LiveData<List<ConfigUiData>> = environments
    val errorLiveData: LiveData<String> = error

    init {
        try {
            val list = fileLoader.loadConfigsList()
            // The lists follow this order, so each list shows the dev entries first and the prod
            // entries last.
            val cdns = listOf("dev" to list.devCDN, "uat" to list.uatCDN, "preprod" to list.preprodCDN, "prod" to list.prodCDN)
            brands.value = toUiData(cdns) { it.brands }
            environments.value = toUiData(cdns) { it.environments }
        } catch (e: Exception) {
            // A failed read sets neither list, so their observers get no value at all.
            error.value = "Configs list: " + e.message
        }
    }

    /**
     * Each entry is named after its CDN and its file name, without folder or extension. For
     * example, "prod" with "configs/brands/casino.json" gives "prod: casino".
     */
    private fun toUiData(cdns: List<Pair<String, LoadUrls>>, paths: (LoadUrls) -> List<String>): List<ConfigUiData> =
            cdns.flatMap { (cdn, urls) -> paths(urls).map { ConfigUiData("$cdn: " + it.substringAfterLast('/').substringBeforeLast('.'), it) } }
}
