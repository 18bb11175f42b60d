package com.melvinia.beacon.internal.core.model

/**
 * Where a page of results stands among all pages; pages are numbered from 1.
 */
data class BeaconPaging(
  val page: Int,
  val pages: Int,
  val pageSize: Int = 0,
  val count: Int = 0
) {
  /**
   * Page 2 of 3 has more; page 3 of 3, or page 1 of 0, has none.
   */
  fun hasMore() = page < pages
}
