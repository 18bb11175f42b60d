/*
 * Stores an agent event announced by ID, fetching it from the API only when the store does not
 * already hold that ID. If the local typing placeholder exists, the fetched event replaces it, so
 * the agent's message takes the indicator's place; otherwise the event is simply saved. Non-agent
 * events are fetched but never stored.
 */
package com.melvinia.beacon.event.sending

import com.melvinia.beacon.internal.chat.api.ChatApiClient
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.chat.data.ChatEventRepository

internal class MessageAddedUseCase(
  private val eventRepository: ChatEventRepository,
  private val chatApiClient: ChatApiClient
) {

  private fun hasTypingEvent(): Boolean {
    return eventRepository.hasEvent(AgentTypingUseCase.AGENT_IS_TYPING_EVENT_ID)
  }

  private fun isNewEvent(eventId: String): Boolean {
    return !eventRepository.hasEvent(eventId)
  }

  suspend operator fun invoke(eventId: String): Unit {
    if (isNewEvent(eventId)) {
      val event = chatApiClient.getChatEvent(eventId)

      if (event.isAgentEvent()) {
        when (hasTypingEvent()) {
          true -> {
            eventRepository.replaceEvent(
                event, ChatEventStatus.received, AgentTypingUseCase.AGENT_IS_TYPING_EVENT_ID)
          }
          else -> {
            eventRepository.saveEvent(event, ChatEventStatus.received)
          }
        }
      }
    }
  }
}
