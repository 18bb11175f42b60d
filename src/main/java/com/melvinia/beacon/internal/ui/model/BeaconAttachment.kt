package com.melvinia.beacon.internal.ui.model

/**
 * A file attached to a conversation thread.
 */
data class BeaconAttachment(
  val id: String,
  val filename: String,
  val mimeType: String? = null,
  val size: Long = 0,
  val url: String? = null
)
