/*
 * Defines the suspending operations the chat layer calls against the backend: starting a chat,
 * posting messages and attachments, reading the chat, its events and event count, ending it,
 * listing agents and authorizing realtime channels. Only some methods take a chatId, so the others
 * leave the choice of chat to the implementation, and several return nullable results.
 */
package com.melvinia.beacon.internal.chat.api

import com.melvinia.beacon.internal.chat.model.ChatAttachment
import com.melvinia.beacon.internal.chat.model.ChatEnvelopeApi
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.RealtimeChannelApi
import com.melvinia.beacon.internal.chat.model.UserApi
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.TimelineEvent

internal interface ChatApiClient {
    suspend fun addAttachments(
        chatId: String,
        attachment: ChatAttachment
    ): ChatEventApi

    /**
     * attachments defaults to an empty list, so callers can post text alone.
     */
    suspend fun addMessage(
        chatId: String,
        messageId: String,
        message: String,
        attachments: List<ChatAttachment> = emptyList()
    ): ChatEnvelopeApi

    suspend fun startChat(
        chatId: String,
        subject: String?,
        events: List<TimelineEvent>,
        externalId: String?
    ): ChatEnvelopeApi

    suspend fun pusherAuth(
        socketId: String,
        channelName: String
    ): Map<String, RealtimeChannelApi>?

    suspend fun getChatEvent(eventId: String): ChatEventApi

    suspend fun getChatEvents(): List<ChatEventApi>?

    suspend fun getChat(chatId: String): ChatEnvelopeApi?

    suspend fun sendBeaconClosedEvent(): UserApi?

    suspend fun endChat(): ChatEnvelopeApi?

    suspend fun availableAgents(): List<BeaconAgent>?

    suspend fun getCount(): Long?
}
