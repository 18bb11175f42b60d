/*
 * Turns search commands into a sequence of posted view states. Each command starts a coroutine on
 * uiContext. Only the repository search call moves to ioContext. InitialSearch always fetches page
 * 1 and posts Loading, then NoArticles or Articles. Search fetches the page it is given and posts
 * MoreArticles. Any exception is turned into an error state instead of escaping the coroutine.
 */
package com.melvinia.beacon.internal.ui.domain.search

import com.melvinia.beacon.data.store.ViewAction
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.data.store.ViewStateHolder
import com.melvinia.beacon.data.repository.BeaconApi
import com.melvinia.beacon.data.tracking.TimelineEventHistory
import com.melvinia.beacon.action.model.ArticleSearchEvent
import com.melvinia.beacon.action.model.SearchCommand
import com.melvinia.beacon.internal.ui.model.TimelineEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal class BeaconSearchReducer(
	private val repository: BeaconApi,
	private val tracker: TimelineEventHistory,
	private val uiContext: CoroutineContext = Dispatchers.Main,
	private val ioContext: CoroutineContext = Dispatchers.IO
) : ViewStateHolder() {

	/**
	 * Any action other than the two search commands is ignored and posts no state.
	 */
	override fun handleAction(action: ViewAction, previousState: ViewState) {
		when (action) {
			is SearchCommand.InitialSearch -> initialSearch(action.query)
			is SearchCommand.Search -> search(action.query, action.page)
		}
	}

	private fun initialSearch(query: String) {
		GlobalScope.launch(uiContext) {
			try {
				postState(ViewState.Loading)
				val articlePage = withContext(ioContext) {
					repository.searchArticles(query, 1)
				}
				// The query is recorded only after the first page returns without throwing.
				tracker.add(TimelineEvent.Search(query = query))
				// If reading the config throws, ErrorState is posted even though articles were
				// already fetched.
				val shouldDisplayMessaging = repository.fetchConfig().messagingEnabled
				// An empty first page maps to NoArticles without checking the paging data.
				if (articlePage.items.isEmpty()) {
					postState(ArticleSearchEvent.NoArticles(shouldDisplayMessaging))
				} else {
					postState(
						ArticleSearchEvent.Articles(
							articles = articlePage.items,
							hasMorePages = articlePage.paging.hasMore(),
							messagingEnabled = shouldDisplayMessaging
						)
					)
				}
			} catch (e: Exception) {
				postState(ViewState.ErrorState(e))
			}
		}
	}

	private fun search(query: String, page: Int) {
		GlobalScope.launch(uiContext) {
			try {
				// This posts Loaded rather than Loading, so a page load does not replace the
				// current results with a loading state.
				postState(ViewState.Loaded)
				val articlePage = withContext(ioContext) {
					repository.searchArticles(query, page)
				}
				postState(ArticleSearchEvent.MoreArticles(articlePage.items, articlePage.paging.hasMore()))
			} catch (e: Exception) {
				// Page failures post GenericError, while failures during the initial search post
				// ErrorState.
				postState(ViewState.GenericError(e))
			}
		}
	}
}
