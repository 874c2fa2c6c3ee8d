package com.bralevo.unified.commons.model

import com.google.gson.annotations.SerializedName

/**
 * The settings of one regulation.
 */
class RegulationConfig(
    val type: RegulationType = RegulationType.DEFAULT,
    @SerializedName("watermark_disabled_countries")
    private val watermarkDisabledCountries: List<String> = emptyList(),
    /** Logged-in players' locations are checked through VelveTec (VelveTecHelper). */
    @SerializedName("velvetec_enabled")
    val velveTecEnabled: Boolean = false,
    @SerializedName("velvetec_retry_attempts")
    val velveTecRetryAttempts: Int = 0
) {
    /**
     * The watermark shows unless the country, in any case, is listed; an unknown ("") country
     * shows it.
     */
    fun isWatermarkOnLoadingScreenEnabled(countryCode: String?): Boolean =
            watermarkDisabledCountries.none { it.equals(countryCode, true) }
}
