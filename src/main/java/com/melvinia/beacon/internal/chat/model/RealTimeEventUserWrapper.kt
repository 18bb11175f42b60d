/*
 * Holds exactly one UserApi in its user field.
 */
package com.melvinia.beacon.internal.chat.model

data class RealTimeEventUserWrapper(
    val user: UserApi
)
