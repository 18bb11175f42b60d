/*
 * Holds a response's channels as a map from String keys to RealtimeChannelApi entries.
 */
package com.melvinia.beacon.internal.chat.model

internal data class RealtimeAuthResponse(
    val channels: Map<String, RealtimeChannelApi>
)
