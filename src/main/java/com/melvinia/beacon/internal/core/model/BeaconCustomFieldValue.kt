package com.melvinia.beacon.internal.core.model

/**
 * The value entered for the custom field with this id.
 */
data class BeaconCustomFieldValue(
  val id: Int,
  val value: String
)
