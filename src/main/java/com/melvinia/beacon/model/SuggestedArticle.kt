package com.melvinia.beacon.model

/**
 * An article the app suggests instead of the config's suggestions: by id, or as a titled link.
 */
sealed class SuggestedArticle {

  data class SuggestedArticleWithId(val id: String) : SuggestedArticle()

  /**
   * Needs both title and url; the id form carries neither.
   */
  data class SuggestedArticleWithUrl(val title: String, val url: String) : SuggestedArticle()

  /**
   * The stored shape of either kind.
   */
  data class SuggestedArticleJson(val id: String?, val title: String?, val url: String?)
}
