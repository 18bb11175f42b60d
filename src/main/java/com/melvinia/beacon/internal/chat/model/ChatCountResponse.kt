/*
 * Counts keyed by string, read from a results map.
 */
package com.melvinia.beacon.internal.chat.model

data class ChatCountResponse(val results: Map<String, Long>)
