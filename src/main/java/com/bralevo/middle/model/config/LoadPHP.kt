/*
 * Holds one LoadUrls set per deployment environment, read from keys such as dev_cdn and prod_cdn.
 */
package com.bralevo.middle.model.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails unless all four environment keys are present.
 */
@Serializable
data class LoadPHP(
    @SerialName("dev_cdn") val devCDN: LoadUrls,
    @SerialName("uat_cdn") val uatCDN: LoadUrls,
    @SerialName("preprod_cdn") val preprodCDN: LoadUrls,
    @SerialName("prod_cdn") val prodCDN: LoadUrls
)
