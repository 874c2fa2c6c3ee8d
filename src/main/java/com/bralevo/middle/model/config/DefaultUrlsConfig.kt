package com.bralevo.middle.model.config

/**
 * Default URLs of the brand config.
 */
class DefaultUrlsConfig {
    /** The link sent when the app is shared. */
    var sharePath: String? = null
}
