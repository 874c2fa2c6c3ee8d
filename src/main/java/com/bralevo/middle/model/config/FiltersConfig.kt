package com.bralevo.middle.model.config

/**
 * Game list filters of the brand config.
 */
class FiltersConfig
