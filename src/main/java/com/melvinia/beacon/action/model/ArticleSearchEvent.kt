/*
 * Sealed view states for article search results: none found, a first page of articles, or a
 * further page to append, each with a more-pages flag.
 */
package com.melvinia.beacon.action.model

import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.internal.core.model.BeaconArticleSearch

internal sealed class ArticleSearchEvent : ViewState {

    data class NoArticles(val messagingEnabled: Boolean) : ArticleSearchEvent()

    data class Articles(
        val articles: List<BeaconArticleSearch>,
        val hasMorePages: Boolean,
        val messagingEnabled: Boolean
    ) : ArticleSearchEvent()

    /**
     * Unlike Articles, carries no messagingEnabled flag.
     */
    data class MoreArticles(
        val articles: List<BeaconArticleSearch>,
        val hasMorePages: Boolean
    ) : ArticleSearchEvent()
}
