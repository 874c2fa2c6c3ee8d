package com.bralevo.middle.data.content

import com.bralevo.middle.data.Repository
import com.bralevo.unified.commons.model.filter.FilteredItem
import com.bralevo.unified.commons.model.filter.Visibility
import io.reactivex.Observable

/**
 * Keeps the content items the current user may see: an item without a filter always, otherwise as
 * its filter's visibility says for the user's login state.
 */
class ContentFilter(private val repository: Repository) {

    /**
     * The login state is read on subscription, not when filter is called, so each subscription
     * sees the current state.
     */
    fun <T : FilteredItem> filter(items: List<T>): Observable<List<T>> = Observable.fromCallable {
        val loggedIn = repository.userInfo.isLoggedIn
        items.filter {
            // A missing filter and a null visibility (an unknown one is read as null) both count
            // as ALWAYS.
            when (it.getFilter()?.visibility ?: Visibility.ALWAYS) {
                Visibility.ALWAYS -> true
                Visibility.LOGGED_IN -> loggedIn
                Visibility.LOGGED_OUT -> !loggedIn
            }
        }
    }
}
