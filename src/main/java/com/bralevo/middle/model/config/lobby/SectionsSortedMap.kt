package com.bralevo.middle.model.config.lobby

/**
 * Sections by id, with the order given by the "order:sort" key (null when absent).
 */
class SectionsSortedMap {
    var order: List<String>? = null
    /**
     * Each value is the Section subclass that resolveSectionClass picks for its type.
     */
    var sections: Map<String, Section>? = null
}
