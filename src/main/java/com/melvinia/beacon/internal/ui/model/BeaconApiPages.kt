/*
 * Response wrappers for paged conversation and thread lists, each carrying its paging data, and
 * for a bare conversation count.
 */
package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.internal.core.model.BeaconPaging

data class BeaconConversationsApi(
  val items: List<BeaconConversationPreview>,
  val paging: BeaconPaging
)

data class BeaconConversationThreadsApi(
  val items: List<BeaconConversationThread>,
  val paging: BeaconPaging
)

data class BeaconConversationsCountApi(
  val count: Int
)
