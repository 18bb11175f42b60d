/*
 * Uploads message events that were held back because no chat existed yet. It loads the user for
 * the given id. Then, for each waiting event in the order the repository returns them, it sets the
 * event's author id to that user, wraps the event together with the user, maps it to API form and
 * uploads it.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecases

import com.melvinia.beacon.chat.data.ChatEventRepository
import com.melvinia.beacon.chat.data.UserRepository
import com.melvinia.beacon.internal.chat.data.local.db.ChatEventDao.EventFull
import com.melvinia.beacon.internal.chat.data.local.db.UserDB
import com.melvinia.beacon.internal.chat.model.Mapper
import timber.log.Timber

internal class UploadEventsPostChatCreationUseCase(
    private val chatEventRepository: ChatEventRepository,
    private val chatUserRepository: UserRepository,
    private val mapper: Mapper
) {

    suspend operator fun invoke(chatUserId: Long) {
        updateAndUploadWaitingChatCreationEvents(chatUserRepository.findUserById(chatUserId))
    }

    suspend fun updateAndUploadWaitingChatCreationEvents(user: UserDB) {
        val events = chatEventRepository.getWaitingChatCreationEvents()
        events.forEach { event ->
            chatEventRepository.updateEventAuthorId(event.id, user.id)
            // Attachments and unfurled media are set to empty lists rather than loaded, so none
            // are sent with these uploads.
            val eventFull = EventFull(event, user).apply { attachments = emptyList(); unfurledMedia = emptyList() }
            val eventApi = mapper.mapToApi(eventFull)
            chatEventRepository.uploadEvent(eventApi)
        }
        Timber.d("Uploaded ${events.size} events now that chat has been created")
    }
}
