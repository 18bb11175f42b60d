package com.melvinia.beacon.event.sending

import com.melvinia.beacon.chat.data.ChatEventRepository

/**
 * Suspending wrapper that hands an event body to the repository and drops its result.
 */
internal class EventSender(private val eventRepository: ChatEventRepository) {

    suspend operator fun invoke(eventId: String) {
        eventRepository.fetchAndSaveEvent(eventId)
    }
}
