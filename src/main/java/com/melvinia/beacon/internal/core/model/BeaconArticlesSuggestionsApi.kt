/*
 * The suggestions response body: a list of docs-home suggestions.
 */
package com.melvinia.beacon.internal.core.model

internal data class BeaconArticlesSuggestionsApi(
  val items: List<BeaconArticleSuggestion>
)
