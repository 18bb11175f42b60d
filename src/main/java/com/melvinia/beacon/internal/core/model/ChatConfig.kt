/*
 * Chat feature switches; each flag defaults to false, so any omitted flag stays off.
 */
package com.melvinia.beacon.internal.core.model

internal data class ChatConfig(
  val customFieldsEnabled: Boolean = false,
  val emailTranscriptEnabled: Boolean = false,
  val ratingsEnabled: Boolean = false,
  val requireEmail: Boolean = false
)
