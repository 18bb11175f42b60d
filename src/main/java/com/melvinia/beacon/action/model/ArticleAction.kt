/*
 * Actions a view sends about articles: open one by id, open a link with an id map, or dismiss.
 */
package com.melvinia.beacon.action.model

import com.melvinia.beacon.data.store.ViewAction

internal sealed class ArticleAction : ViewAction {
    data class OpenArticle(val articleId: String) : ArticleAction()
    data class OpenArticleLinks(val url: String, val linkedArticleIds: Map<String, String>?) : ArticleAction()
    object Dismissed : ArticleAction()
}
