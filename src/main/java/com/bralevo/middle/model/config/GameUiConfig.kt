package com.bralevo.middle.model.config

/**
 * In-game UI settings of the brand config.
 */
class GameUiConfig
