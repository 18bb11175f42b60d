package com.melvinia.beacon.internal.core.model

/**
 * One page of article search results.
 */
internal data class BeaconArticleSearchApi(
  val items: List<BeaconArticleSearch>,
  val paging: BeaconPaging
)
