package com.bralevo.middle.data

import com.bralevo.middle.model.config.LicenseeSdkConfig

/**
 * Where the licensee's SDK config is kept between runs.
 */
interface RepositoryDataSource {
    fun getSdkConfig(): LicenseeSdkConfig?
    fun setSdkConfig(sdkConfig: LicenseeSdkConfig?)
    /**
     * Like getSdkConfig, but fails when no config is stored.
     */
    fun requireLicenseeSdkConfig(): LicenseeSdkConfig
}
