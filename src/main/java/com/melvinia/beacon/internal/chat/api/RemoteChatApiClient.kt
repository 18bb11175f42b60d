/*
 * Implements ChatApiClient by forwarding each call to ChatApiService, awaiting the Retrofit
 * response inside the suspend function and unwrapping it. The bearer token and, for most calls,
 * the chat id are read from ChatDatastore at call time, so this class caches nothing between
 * requests. BeaconDatastore is used only for the device and beacon ids of the unauthenticated
 * agent lookup. Attachment uploads are turned into multipart form parts by AttachmentHelper, and
 * the full event history is gathered by walking result pages one request at a time.
 */
package com.melvinia.beacon.internal.chat.api

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.chat.data.ChatDatastore
import com.melvinia.beacon.internal.chat.extensions.getOrThrow
import com.melvinia.beacon.internal.chat.model.AddMessageBody
import com.melvinia.beacon.internal.chat.model.ChatAttachment
import com.melvinia.beacon.internal.chat.model.ChatCountResponse
import com.melvinia.beacon.internal.chat.model.ChatEnvelopeApi
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventsResponseApi
import com.melvinia.beacon.internal.chat.model.RealtimeChannelApi
import com.melvinia.beacon.internal.chat.model.StartChatBody
import com.melvinia.beacon.internal.chat.model.UserApi
import com.melvinia.beacon.internal.chat.model.createRealtimeAuthRequestBody
import com.melvinia.beacon.internal.ui.common.AttachmentHelper
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.TimelineEvent
import java.io.FileNotFoundException
import retrofit2.awaitResponse

/**
 * Every call except availableAgents goes through getOrThrow, so failures surface as exceptions
 * instead of null results.
 */
internal class RemoteChatApiClient(
    private val datastore: BeaconDatastore,
    private val chatApiService: ChatApiService,
    private val chatDatastore: ChatDatastore,
    private val attachmentHelper: AttachmentHelper
) : ChatApiClient {

    /**
     * Pages are counted from 1, and getChatEvents always starts its walk here.
     */
    private val firstPage = 1

    /**
     * The chat token is the bearer token, and it is read on every call, so a changed token takes
     * effect on the next request.
     */
    private val authorizationHeader
        get() = "Bearer ${chatDatastore.chatToken}"

    /**
     * Timeline events are converted to their API form before sending, and an empty list fills the
     * body's third argument, so no attachments go out with a new chat.
     */
    override suspend fun startChat(
        chatId: String,
        subject: String?,
        events: List<TimelineEvent>,
        externalId: String?
    ): ChatEnvelopeApi =
        getOrThrow(
            chatApiService.startChat(
                authorizationHeader,
                chatId,
                StartChatBody(
                    subject,
                    TimelineEvent.convertTimelineEventListForApi(events),
                    emptyList(),
                    externalId
                )
            ).awaitResponse()
        )

    /**
     * An attachment without a local uri cannot be read into a form part, so it fails with
     * FileNotFoundException before any request is made.
     */
    override suspend fun addAttachments(chatId: String, attachment: ChatAttachment): ChatEventApi =
        attachment.localUri?.let { localUri ->
            val multipart = attachmentHelper.createFormPart(
                fileUri = localUri,
                fileName = attachment.name
            )
            // The multipart built above is the only payload; the attachment's other fields do not
            // reach the server.
            getOrThrow(
                chatApiService.addAttachments(authorizationHeader, chatId, multipart).awaitResponse()
            )
        } ?: throw FileNotFoundException()

    /**
     * The same messageId is passed as a request argument and again inside AddMessageBody, so both
     * carry one value.
     */
    override suspend fun addMessage(
        chatId: String,
        messageId: String,
        message: String,
        attachments: List<ChatAttachment>
    ): ChatEnvelopeApi = getOrThrow(
        chatApiService.addMessage(
            authorizationHeader, chatId, messageId, AddMessageBody(
                messageId,
                message,
                attachments
            )
        ).awaitResponse()
    )

    /**
     * The socket id and channel name are wrapped by createRealtimeAuthRequestBody, and the decoded
     * map is returned as is.
     */
    override suspend fun pusherAuth(
        socketId: String,
        channelName: String
    ): Map<String, RealtimeChannelApi> =
        getOrThrow(
            chatApiService.pusherAuth(
                authorizationHeader,
                createRealtimeAuthRequestBody(socketId, channelName)
            ).awaitResponse()
        )

    /**
     * The chat id comes from the datastore here and in the other no-argument calls. Only startChat,
     * getChat, addMessage and addAttachments take it from the caller.
     */
    override suspend fun getChatEvent(eventId: String): ChatEventApi =
        getOrThrow(chatApiService.getChatEvent(authorizationHeader, chatId = chatDatastore.chatId, eventId = eventId).awaitResponse())

    /**
     * Recurses once per page and appends every page into the one list it was given, so the result
     * keeps server order across pages.
     */
    private suspend fun getChatEventsWithPagination(
        page: Int,
        events: MutableList<ChatEventApi>
    ): List<ChatEventApi> {
        val chatEventsResponse: ChatEventsResponseApi =
            getOrThrow(chatApiService.getChatEvents(authorizationHeader, chatId = chatDatastore.chatId, page = page).awaitResponse())
        events.addAll(chatEventsResponse.results)
        return if (chatEventsResponse.pagination.hasMore().not()) {
            events
        } else {
            // The next page comes from the response's page number, not the local argument. For
            // example, page 2 with hasMore true leads to a request for page 3.
            getChatEventsWithPagination(chatEventsResponse.pagination.page + 1, events)
        }
    }

    /**
     * A fresh list each call keeps one fetch from mixing into another.
     */
    override suspend fun getChatEvents(): List<ChatEventApi> =
        getChatEventsWithPagination(firstPage, mutableListOf())

    override suspend fun getChat(chatId: String): ChatEnvelopeApi =
        getOrThrow(chatApiService.getChat(authorizationHeader, chatId = chatId).awaitResponse())

    override suspend fun sendBeaconClosedEvent(): UserApi =
        getOrThrow(chatApiService.sendBeaconClosedEvent(authorizationHeader, chatId = chatDatastore.chatId).awaitResponse())

    override suspend fun endChat(): ChatEnvelopeApi =
        getOrThrow(chatApiService.endChat(authorizationHeader, chatId = chatDatastore.chatId).awaitResponse())

    // Falls back to an empty list when no agents come back
    override suspend fun availableAgents(): List<BeaconAgent> =
        chatApiService.availableAgents(deviceId = datastore.deviceId(), beaconId = datastore.beaconId).awaitResponse().body()?.agents
            ?: emptyList()

    override suspend fun getCount(): Long {
        val result: ChatCountResponse =
            getOrThrow(chatApiService.getCount(authorizationHeader, chatDatastore.chatId).awaitResponse())
        // The count is looked up by the current chat id. If results is {"abc": 3} and the chat id
        // is "abc", this returns 3; a missing key gives 0.
        return result.results[chatDatastore.chatId] ?: 0
    }
}
