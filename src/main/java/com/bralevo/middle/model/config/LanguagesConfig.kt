package com.bralevo.middle.model.config

/**
 * The languages the brand offers.
 */
class LanguagesConfig
