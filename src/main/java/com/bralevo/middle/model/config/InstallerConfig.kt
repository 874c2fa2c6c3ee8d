package com.bralevo.middle.model.config

/**
 * Settings of the game installer.
 */
class InstallerConfig
