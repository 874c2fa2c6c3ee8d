package com.bralevo.middle.model.config

/**
 * Currency display settings of the brand config.
 */
class CurrencyConfig
