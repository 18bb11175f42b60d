package com.melvinia.beacon.internal.core.model

/**
 * Suggested article with its text; a link suggestion carries only its url and text.
 */
internal data class BeaconSuggestionArticle(
  val id: String = "",
  val name: String = "",
  val url: String,
  val text: String = ""
)
