/*
 * Moshi maps the JSON key channel_data to the nullable channelData, and auth to the non-null auth.
 */
package com.melvinia.beacon.internal.chat.model

import com.squareup.moshi.Json

internal data class RealtimeChannelDataApi(
    @Json(name = "channel_data")
    val channelData: String?,
    @Json(name = "auth")
    val auth: String
)
