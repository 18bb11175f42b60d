package com.melvinia.beacon.internal.core.model

/**
 * A suggestion on the docs home: an article, or a link (type "link") that opens in the browser.
 */
internal data class BeaconArticleSuggestion(
  val type: String,
  val suggestion: BeaconSuggestionArticle
) {
  /**
   * Any type other than "link" is treated as an article.
   */
  val isLink: Boolean
    get() = type == "link"
}
