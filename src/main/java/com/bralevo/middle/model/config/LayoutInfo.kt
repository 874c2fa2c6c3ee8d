package com.bralevo.middle.model.config

/**
 * The brand's look shared by the lobby screens: the placeholder shown behind images that are still
 * loading, and its background colour.
 */
class LayoutInfo {
    /**
     * Both stay null when the config omits them.
     */
    var placeholderImage: String? = null
    var placeholderBgColor: String? = null
}
