package com.bralevo.middle.model.config.lobby

/**
 * The header's sections, their groups flattened into one map, with the "order:sort" order.
 */
class HeaderSections {
    /**
     * Null when the header has no "order:sort" key.
     */
    var order: List<String>? = null
    var sections: Map<String, Section>? = null
}
