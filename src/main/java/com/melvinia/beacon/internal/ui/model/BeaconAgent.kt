package com.melvinia.beacon.internal.ui.model

/**
 * An agent of the beacon's team; image is the avatar URL, null when there is none.
 */
data class BeaconAgent(
  val id: Long = 0,
  val name: String? = null,
  val initials: String = "",
  val image: String? = null
)

/**
 * Holds the items array of the agents response.
 */
data class BeaconAgentsApi(
  val items: List<BeaconAgent>
)
