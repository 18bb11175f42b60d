package com.melvinia.beacon.internal.core.model

/**
 * Suggested article with its text; all four fields are required.
 */
internal data class BeaconSuggestionArticle(
  val id: String,
  val name: String,
  val url: String,
  val text: String
)
