package com.melvinia.beacon.internal.core.model

/**
 * The device a conversation's push notifications go to.
 */
internal data class BeaconPushDevice(
  val deviceId: String
)
