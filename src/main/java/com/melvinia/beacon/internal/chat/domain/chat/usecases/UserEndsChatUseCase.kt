/*
 * Ends the chat from the user's side. The local chat state is ended first, with a reason that
 * depends on whether the chat had started. Then the API is asked to end the chat, and an API
 * failure is only logged, so the chat stays ended locally.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecases

import com.melvinia.beacon.chat.events.ChatState
import com.melvinia.beacon.chat.events.ChatState.EndReason
import com.melvinia.beacon.internal.chat.api.ChatApiClient
import timber.log.Timber

internal class UserEndsChatUseCase(
    private val chatState: ChatState,
    private val chatApiClient: ChatApiClient
) {

    fun getEndChatType(): EndReason {
        return if (chatState.isStarted()) {
            EndReason.USER_END_CHAT
        } else {
            EndReason.USER_END_CHAT_UNASSIGNED
        }
    }

    suspend operator fun invoke() {
        chatState.endChat(getEndChatType())
        try {
            chatApiClient.endChat()
        } catch (t: Throwable) {
            Timber.i("Ignoring error ending chat via API : ${t.message}")
        }
    }
}
