/*
 * Carries an action name, chat id, timestamp and optional event id.
 */
package com.melvinia.beacon.internal.chat.model

data class RealTimeEventDataApi(
    val action: String,
    val chatId: String,
    val eventId: String?,
    val timestamp: Long
)
