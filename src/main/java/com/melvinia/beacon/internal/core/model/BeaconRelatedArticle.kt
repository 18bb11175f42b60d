/*
 * Related article record of id, name and url; its preview defaults to empty.
 */
package com.melvinia.beacon.internal.core.model

internal data class BeaconRelatedArticle(
  val id: String,
  val name: String,
  val url: String,
  val preview: String = ""
)
