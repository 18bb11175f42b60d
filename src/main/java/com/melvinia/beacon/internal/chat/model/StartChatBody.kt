/*
 * Holds an optional subject and timeline events; customFields defaults to an empty list and
 * subscribe to null when omitted.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.ui.model.ApiTimelineEvent
import com.melvinia.beacon.internal.ui.model.BeaconCustomField

internal data class StartChatBody(
    val subject: String?,
    val timeline: List<ApiTimelineEvent>,
    val customFields: List<BeaconCustomField> = listOf(),
    val subscribe: String? = null
)
