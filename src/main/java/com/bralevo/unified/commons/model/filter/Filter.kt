package com.bralevo.unified.commons.model.filter

/**
 * Conditions an item of the content is shown under.
 */
class Filter {
    /**
     * Nullable, so readers must handle an item with no visibility set.
     */
    var visibility: Visibility? = null
}
