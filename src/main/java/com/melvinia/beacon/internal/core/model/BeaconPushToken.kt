/*
 * Data class around one token string; equal strings give equal tokens.
 */
package com.melvinia.beacon.internal.core.model

internal data class BeaconPushToken(
  val token: String
)
