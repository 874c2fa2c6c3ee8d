package com.bralevo.unified.commons.model.filter

/**
 * Whom an item is shown to.
 */
enum class Visibility {
    /**
     * LOGGED_IN and LOGGED_OUT each show the item for one login state only.
     */
    ALWAYS,
    LOGGED_IN,
    LOGGED_OUT
}
