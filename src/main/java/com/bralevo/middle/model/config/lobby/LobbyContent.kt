package com.bralevo.middle.model.config.lobby

/**
 * The lobby's content: the header sections and the page sections.
 */
class LobbyContent {
    var header: HeaderSections? = null
    var sections: SectionsSortedMap? = null

    companion object {
        const val TYPE_GAMES = "games"

        /**
         * The class a section of this type is read as; an unknown type stays a plain Section.
         */
        @JvmStatic
        fun resolveSectionClass(type: String?, styleId: String?): Class<out Section> = when (type) {
            TYPE_GAMES -> GamesSection::class.java
            else -> Section::class.java
        }
    }
}
