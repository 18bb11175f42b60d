package com.melvinia.beacon.model

/**
 * Settings the app may override over the fetched config; null keeps the config's value.
 */
data class BeaconConfigOverrides(
  val docsEnabled: Boolean? = null,
  val messagingEnabled: Boolean? = null,
  val chatEnabled: Boolean? = null,
  val color: String? = null
)

/**
 * All fields null: nothing overrides the fetched config.
 */
fun emptyBeaconConfigOverrides() = BeaconConfigOverrides()
