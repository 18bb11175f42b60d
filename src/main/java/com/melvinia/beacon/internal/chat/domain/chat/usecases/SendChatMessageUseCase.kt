/*
 * Builds a chat message event from the user's text and stores it through the event repository with
 * a status. Before storing, the status is adjusted: a message meant for upload is held as
 * waitingChatCreation while the datastore has no chat id, and UploadEventsPostChatCreationUseCase
 * later uploads those held events. Any error thrown while storing goes to the error handler and is
 * not passed back to the caller.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecases

import com.melvinia.beacon.chat.data.ChatDatastore
import com.melvinia.beacon.chat.data.ChatEventRepository
import com.melvinia.beacon.internal.chat.data.ChatRepository
import com.melvinia.beacon.chat.data.IdProvider
import com.melvinia.beacon.chat.events.ChatErrorHandler
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.Mapper

internal class SendChatMessageUseCase(
    private val chatIdGenerator: IdProvider,
    private val chatDatastore: ChatDatastore,
    private val chatEventRepository: ChatEventRepository,
    private val chatRepository: ChatRepository,
    private val mapper: Mapper,
    private val chatErrorHandler: ChatErrorHandler
) {

    suspend operator fun invoke(
        chatMessage: String,
        status: ChatEventStatus = ChatEventStatus.toUpload
    ) {
        val id = chatIdGenerator.generateId()
        val adjustedStatus = adjustStatusForChatCreation(status)
        // The body is trimmed, so "  hi " is stored as "hi". The author is the current chat user,
        // mapped to its API form.
        val event = ChatEventApi(
            id = id,
            type = ChatEventType.message,
            body = chatMessage.trim(),
            author = mapper.mapToApi(chatRepository.getCurrentChatUser()!!)
        )
        try {
            chatEventRepository.addNewEvent(
                event = event,
                status = adjustedStatus
            )
        } catch (t: Throwable) {
            chatErrorHandler.handleAgentEndChat(t)
        }
    }

    // Events meant for upload have to wait while there is no chat id yet
    private fun adjustStatusForChatCreation(status: ChatEventStatus): ChatEventStatus {
        // For example, toUpload with an empty chat id becomes waitingChatCreation, toUpload with a
        // chat id stays toUpload, and localOnly is always kept as it is.
        return if (status == ChatEventStatus.toUpload && !hasChatId()) {
            ChatEventStatus.waitingChatCreation
        } else {
            status
        }
    }

    /**
     * An empty chat id is read as "no chat created yet".
     */
    private fun hasChatId(): Boolean = chatDatastore.getChatId().isNotEmpty()
}
