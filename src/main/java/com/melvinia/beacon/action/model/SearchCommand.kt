package com.melvinia.beacon.action.model

import com.melvinia.beacon.data.store.ViewAction

internal sealed class SearchCommand : ViewAction {
    /**
     * Starts a new query; Search fetches a given page of the same query.
     */
    data class InitialSearch(val query: String) : SearchCommand()
    data class Search(val query: String, val page: Int) : SearchCommand()
}
