package com.bralevo.unified.main

/**
 * Takes the text the user searches for.
 */
interface OnSearchListener {
    /**
     * Kotlin's non-null String means callers never pass null here.
     */
    fun onSearch(searchText: String)
}
