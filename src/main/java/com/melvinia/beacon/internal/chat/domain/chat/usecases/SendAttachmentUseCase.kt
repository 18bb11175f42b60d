/*
 * Turns a picked document into an outgoing chat message that carries one attachment and queues it
 * for upload. invoke builds the attachment, wraps it in a message event authored by the current
 * user, and then adds it to the event repository. The attachment and the event each take a
 * separate id from the IdProvider. Only the final add is guarded. A null current user throws out
 * of invoke to the caller.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecases

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.melvinia.beacon.chat.events.ChatErrorHandler
import com.melvinia.beacon.chat.data.ChatEventRepository
import com.melvinia.beacon.internal.chat.data.ChatRepository
import com.melvinia.beacon.chat.data.IdProvider
import com.melvinia.beacon.internal.chat.model.ChatAttachment
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.internal.chat.model.ThumbnailUrl

internal class SendAttachmentUseCase(
    private val chatIdGenerator: IdProvider,
    private val chatEventRepository: ChatEventRepository,
    private val chatRepository: ChatRepository,
    private val mapper: Mapper,
    private val chatErrorHandler: ChatErrorHandler
) {

    suspend operator fun invoke(uri: Uri, document: DocumentFile) {
        val attachment = buildAttachment(uri, document)
        val attachmentEvent = buildAttachmentEvent(attachment)
        addNewAttachmentEvent(attachmentEvent)
    }

    private fun buildAttachment(uri: Uri, document: DocumentFile): ChatAttachment {
        // The url stays empty and localUri keeps the picked file. A missing name or type becomes
        // empty. DocumentFile.length gives 0 when the size is unknown.
        return ChatAttachment(
            id = chatIdGenerator.generateId(),
            url = "",
            name = document.name.orEmpty(),
            size = document.length(),
            mime = document.type.orEmpty(),
            thumbnail_url = ThumbnailUrl(),
            localUri = uri
        )
    }

    private fun buildAttachmentEvent(attachment: ChatAttachment): ChatEventApi {
        // The body is empty because the attachment is the message's only content.
        return ChatEventApi(
            id = chatIdGenerator.generateId(),
            type = ChatEventType.message,
            body = "",
            author = mapper.mapToApi(chatRepository.getCurrentChatUser()!!),
            attachments = listOf(attachment)
        )
    }

    private suspend fun addNewAttachmentEvent(chatEvent: ChatEventApi) {
        try {
            // toUpload marks the event as still needing its file sent.
            chatEventRepository.addNewEvent(
                event = chatEvent,
                status = ChatEventStatus.toUpload
            )
        } catch (e: Throwable) {
            // Failures here go to handleAgentEndChat, not to the silent handler that the other
            // chat use cases call.
            chatErrorHandler.handleAgentEndChat(e)
        }
    }
}
