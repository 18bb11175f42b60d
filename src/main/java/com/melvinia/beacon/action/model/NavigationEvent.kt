/*
 * View states naming a screen to move to; most are singletons, while Article, Search and
 * PreviousMessages carry an article id, a search term or a root flag.
 */
package com.melvinia.beacon.action.model

import com.melvinia.beacon.data.store.ViewState

internal sealed class NavigationEvent : ViewState {
    object HomeScreen : NavigationEvent()
    object MessageList : NavigationEvent()
    object Contact : NavigationEvent()
    object Docs : NavigationEvent()
    object Compose : NavigationEvent()
    object Settings : NavigationEvent()
    data class PreviousMessages(val asRoot: Boolean) : NavigationEvent()
    object Back : NavigationEvent()
    data class Article(val articleId: String) : NavigationEvent()
    data class Search(val searchTerm: String) : NavigationEvent()
}
