package com.bralevo.unified.commons.model.filter

/**
 * An item of the content that a Filter may hide.
 */
interface FilteredItem {
    /**
     * Both accessors allow null: an item may carry no filter.
     */
    fun getFilter(): Filter?
    fun setFilter(filter: Filter?)
}
