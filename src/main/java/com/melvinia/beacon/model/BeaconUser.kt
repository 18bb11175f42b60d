package com.melvinia.beacon.model

/**
 * The customer as Beacon knows them; empty strings mean not given.
 */
data class BeaconUser(
  val name: String,
  val email: String,
  val signature: String,
  val attributes: Map<String, String>
)
