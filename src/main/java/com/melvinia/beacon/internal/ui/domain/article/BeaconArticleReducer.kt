/*
 * Keeps an ordered stack of opened articles and turns article actions into posted view states.
 * Opening fetches the article off the UI context, records a timeline view event, appends the
 * article and posts the whole list. A link whose URL maps to a known article id goes through the
 * same open path, and any other link is posted as external. Dismissal drops the newest entry, and
 * unrecognised actions post an empty state.
 */
package com.melvinia.beacon.internal.ui.domain.article

import com.melvinia.beacon.action.model.ArticleAction
import com.melvinia.beacon.action.model.ArticleResult
import com.melvinia.beacon.data.repository.BeaconApi
import com.melvinia.beacon.data.store.ViewAction
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.data.store.ViewStateHolder
import com.melvinia.beacon.data.tracking.TimelineEventHistory
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.ui.extensions.is404
import com.melvinia.beacon.internal.ui.model.TimelineEvent
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

internal class BeaconArticleReducer(
    private val repository: BeaconApi,
    private val tracker: TimelineEventHistory,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : ViewStateHolder() {

    /**
     * The same list instance is posted in each Articles result and later mutated by further opens
     * and dismissals.
     */
    private val articles = mutableListOf<BeaconArticle>()

    private fun openArticle(action: ArticleAction.OpenArticle) {
        // The coroutine runs on uiContext, so the state posts and list changes happen there, and
        // only the fetch switches to ioContext.
        GlobalScope.launch(uiContext) {
            try {
                postState(ViewState.Loading)
                val article = withContext(ioContext) { repository.fetchArticle(action.articleId) }
                tracker.add(
                    TimelineEvent.ArticleViewed(
                        articleName = article.name
                    )
                )

                articles.add(article)
                postState(ArticleResult.Articles(articles))
            } catch (t: Throwable) {
                // A 404 posts ArticleResult.Loading instead of a failure. Any other error,
                // including one thrown while recording the timeline event, becomes ArticleFailure
                // with the exception.
                if (t is HttpException && t.is404()) {
                    postState(ArticleResult.Loading)
                } else {
                    postState(ArticleResult.ArticleFailure(t))
                }
            }
        }
    }

    private fun handleArticleLink(action: ArticleAction.OpenArticleLinks) {
        val linkedArticleIds = action.linkedArticleIds
        val requestedArticleUrl = action.url

        // If the URL key exists but maps to null, the let block is skipped and nothing is posted,
        // neither an open nor an external link.
        if (linkedArticleIds != null && linkedArticleIds.containsKey(requestedArticleUrl)) {
            linkedArticleIds[requestedArticleUrl]?.let {
                openArticle(ArticleAction.OpenArticle(it))
            }
        } else {
            postState(ArticleResult.ExternalArticleLink(requestedArticleUrl))
        }
    }

    private fun removeLastArticle() {
        // On an empty list lastIndex is -1 and removeAt throws, so each dismissal must follow an
        // article that was opened. No state is posted after the removal.
        val lastArticleIndex = articles.lastIndex
        articles.removeAt(lastArticleIndex)
    }

    override fun handleAction(action: ViewAction, previousState: ViewState) {
        when (action) {
            is ArticleAction.OpenArticle -> openArticle(action)
            is ArticleAction.OpenArticleLinks -> handleArticleLink(action)
            is ArticleAction.Dismissed -> removeLastArticle()
            else -> postState(ViewState.Empty)
        }
    }
}
