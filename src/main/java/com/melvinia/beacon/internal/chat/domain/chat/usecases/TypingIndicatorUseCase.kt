/*
 * Shows and hides a helpbot typing indicator by saving or deleting one local-only chat event with
 * a fixed id. The event's author is the placeholder system user, mapped to its API form once at
 * construction and reused for every event. updateTypingIndicator picks between showing and
 * clearing from a flag, and it uses the shared id to check whether the indicator is already
 * present.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecases

import com.melvinia.beacon.chat.data.ChatEventRepository
import com.melvinia.beacon.internal.chat.data.local.db.AuthorDefaults
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.internal.chat.model.UserApi

internal class TypingIndicatorUseCase(
    private val chatEventRepository: ChatEventRepository,
    mapper: Mapper,
) {
    private val userApi: UserApi = mapper.mapToApi(AuthorDefaults.placeholderSystem())

    /**
     * The hard-coded id is also what hasEvent and deleteEvent look up below, so a change here must
     * be made in all three places.
     */
    private fun createTypingEvent(api: UserApi): ChatEventApi =
        ChatEventApi(
            id = "HELPBOT_IS_TYPING_EVENT_ID",
            type = ChatEventType.isTypingMessage,
            body = "",
            author = api,
        )

    internal suspend fun showTypingIndicator() {
        val typingEvent = createTypingEvent(userApi)
        chatEventRepository.saveEvent(typingEvent, ChatEventStatus.localOnly)
    }

    suspend fun updateTypingIndicator(isTyping: Boolean) {
        // When isTyping is true and the event already exists, the indicator is left as it is.
        if (isTyping && !chatEventRepository.hasEvent("HELPBOT_IS_TYPING_EVENT_ID")) {
            showTypingIndicator()
        } else if (!isTyping) {
            clearTypingIndicator()
        }
    }

    internal suspend fun clearTypingIndicator() {
        chatEventRepository.deleteEvent("HELPBOT_IS_TYPING_EVENT_ID")
    }
}
