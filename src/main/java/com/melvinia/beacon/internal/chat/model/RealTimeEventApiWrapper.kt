/*
 * Holds exactly one RealTimeEventDataApi in its data field.
 */
package com.melvinia.beacon.internal.chat.model

data class RealTimeEventApiWrapper(
    val data: RealTimeEventDataApi
)
