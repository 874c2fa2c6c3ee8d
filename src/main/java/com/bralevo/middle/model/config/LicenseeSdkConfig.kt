package com.bralevo.middle.model.config

import com.bralevo.middle.model.sdk.SdkInfo

/**
 * The outside SDKs the licensee uses, with their keys.
 */
class LicenseeSdkConfig(private val sdks: List<SdkInfo> = emptyList()) {
    /**
     * Empty when the config lists no SDKs.
     */
    fun values(): List<SdkInfo> = sdks
}
