package com.bralevo.middle.model.config.lobby

/**
 * One section of the lobby content. The parser reads type and styleId first and then the whole
 * section again as the class LobbyContent.resolveSectionClass names.
 */
open class Section {
    /**
     * A null type is read as a plain Section.
     */
    var type: String? = null
    var styleId: String? = null
}
