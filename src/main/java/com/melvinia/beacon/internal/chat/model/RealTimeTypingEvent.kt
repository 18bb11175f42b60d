/*
 * Pairs a typing UserApi with an isNote flag that defaults to false.
 */
package com.melvinia.beacon.internal.chat.model

internal data class RealTimeTypingEvent(val user: UserApi, val isNote: Boolean = false)
