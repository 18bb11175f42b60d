/*
 * Payload for a new chat message; attachments default to empty.
 */
package com.melvinia.beacon.internal.chat.model

data class AddMessageBody(
    val id: String,
    val body: String,
    val attachments: List<ChatAttachment> = listOf()
)
