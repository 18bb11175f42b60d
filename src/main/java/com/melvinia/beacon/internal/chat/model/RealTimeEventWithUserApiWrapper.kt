/*
 * Nests a RealTimeEventUserWrapper inside an outer object under its data field.
 */
package com.melvinia.beacon.internal.chat.model

internal data class RealTimeEventWithUserApiWrapper(val data: RealTimeEventUserWrapper)
