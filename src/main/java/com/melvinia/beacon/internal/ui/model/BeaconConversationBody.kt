package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue

/**
 * A new conversation as sent to the API; attachments are the ids of uploaded files.
 */
internal data class BeaconConversationBody(
  val name: String,
  val subject: String,
  val text: String,
  val customFields: List<BeaconCustomFieldValue>,
  val attachments: List<String>,
  val timeline: List<ApiTimelineEvent>,
  val clientMetadata: Map<String, String>
)

/**
 * A reply to a conversation; attachments are the ids of uploaded files.
 */
data class BeaconConversationReplyBody(
  val text: String,
  val attachments: List<String>
)
