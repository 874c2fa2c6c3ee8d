package com.bralevo.middle.model.config

import kotlinx.serialization.Serializable

/**
 * The brand and environment config files one CDN offers, as paths.
 */
@Serializable
data class LoadUrls(val brands: List<String>, val environments: List<String>)
