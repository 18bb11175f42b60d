/*
 * Re-reads every chat event and stores each message written by someone other than the current user
 * with the received status. Any failure while fetching, looking up the user or saving goes to the
 * silent error handler and stops the loop. Events saved before that point stay saved.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecases

import com.melvinia.beacon.chat.events.ChatErrorHandler
import com.melvinia.beacon.chat.data.ChatEventRepository
import com.melvinia.beacon.internal.chat.data.ChatRepository
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType

internal class RefreshEventsUseCase(
    private val chatRepository: ChatRepository,
    private val eventRepository: ChatEventRepository,
    private val chatErrorHandler: ChatErrorHandler
) {

    suspend operator fun invoke() {
        try {
            val events = eventRepository.fetchAllEvents()
            val currentUser = chatRepository.getCurrentChatUser()

            val messagesFromAgent = events
                .filter { isMessageFromOtherUser(it, currentUser!!.id) }

            messagesFromAgent.forEach {
                eventRepository.saveEvent(
                    event = it,
                    status = ChatEventStatus.received
                )
            }
        } catch (e: Throwable) {
            chatErrorHandler.handleSilentError(e)
        }
    }

    private fun isMessageFromOtherUser(event: ChatEventApi, currentUserId: Long): Boolean {
        // An event with no author passes, because a null id never equals currentUserId.
        return event.type == ChatEventType.message && event.author?.id != currentUserId
    }
}
