package com.bralevo.middle.model.config

/**
 * The brand's "more apps" list.
 */
class MoreAppsConfig
