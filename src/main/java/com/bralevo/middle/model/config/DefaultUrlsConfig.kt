package com.bralevo.middle.model.config

/**
 * Default URLs of the brand config.
 */
class DefaultUrlsConfig
