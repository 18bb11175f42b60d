/*
 * Chat event read from or sent to the API, with the JSON field rawBody mapped to body.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.chat.extensions.nowUTCFormattedToApi

import com.squareup.moshi.Json

data class ChatEventApi @JvmOverloads constructor(
    val id: String,
    val type: ChatEventType,
    @Json(name = "rawBody") val body: String,
    val createdAt: String = nowUTCFormattedToApi(),
    val author: UserApi?,
    val attachments: List<ChatAttachment>? = listOf(),
    val unfurledMedia: List<UnfurledMedia>? = listOf()
) {
    /**
     * A null author never counts as an agent event.
     */
    fun isAgentEvent() = author != null && author.type == AuthorType.agent

    fun isTypingEvent() = type == ChatEventType.isTypingMessage
}
