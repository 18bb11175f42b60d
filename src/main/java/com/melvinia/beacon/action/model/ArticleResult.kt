/*
 * States an article view receives: loading, loaded articles, an external link to open, or a
 * failure.
 */
package com.melvinia.beacon.action.model

import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.internal.core.model.BeaconArticle

internal sealed class ArticleResult : ViewState {
    object Loading : ArticleResult()
    data class Articles(val articles: List<BeaconArticle>) : ArticleResult()
    data class ExternalArticleLink(val url: String) : ArticleResult()
    /**
     * Extends ErrorState, not ArticleResult.
     */
    class ArticleFailure(error: Throwable) : ViewState.ErrorState(error)
}
