package com.melvinia.beacon.internal.core.model

/**
 * A docs article; text is HTML. linkedArticleIds maps the URLs the text links to onto the ids of
 * the articles behind them.
 */
internal data class BeaconArticle(
  val id: String,
  val name: String,
  val text: String,
  val url: String,
  val related: List<BeaconRelatedArticle> = emptyList(),
  val linkedArticleIds: Map<String, String>? = null
)
