/*
 * Pairs an Int status with the RealtimeChannelDataApi payload for one channel.
 */
package com.melvinia.beacon.internal.chat.model

internal data class RealtimeChannelApi(
    val status: Int,
    val data: RealtimeChannelDataApi
)
