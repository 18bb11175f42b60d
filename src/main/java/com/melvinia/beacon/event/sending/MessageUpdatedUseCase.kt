package com.melvinia.beacon.event.sending

import com.melvinia.beacon.chat.data.ChatEventRepository

/**
 * Suspending wrapper that has the repository fetch an updated event by its id and save it, dropping the result.
 */
internal class MessageUpdatedUseCase(private val eventRepository: ChatEventRepository) {

    /**
     * Suspends until the repository has fetched and saved the event. Any failure propagates to the
     * caller.
     */
    suspend operator fun invoke(eventId: String) {
        eventRepository.fetchAndSaveEvent(eventId)
    }
}
