/*
 * Lists the states a conversation view can be in, as ViewState cases; Initial, MissingEmail,
 * Created and Started each pair the event items shown with a ChatState snapshot, and only Started
 * holds the Started snapshot.
 */
package com.melvinia.beacon.chat.state

import com.melvinia.beacon.chat.events.ChatState.EndReason
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.internal.chat.model.ChatItemUi

internal sealed class ConversationState : ViewState {
    data class Initial(
        val events: List<ChatItemUi>,
        val fields: ChatState.Initial
    ) : ConversationState()

    data class Started(
        val events: List<ChatItemUi>,
        val fields: ChatState.Started
    ) : ConversationState()

    data class MissingEmail(
        val events: List<ChatItemUi>,
        val fields: ChatState.Initial
    ) : ConversationState()

    // Nested here but built on the shared error state, not on ConversationState
    class Failure(error: Throwable) : ViewState.ErrorState(error)

    /**
     * Keeps no event list, only why the chat ended and whether emailing a transcript is enabled.
     */
    data class Finished(
        val reason: EndReason,
        val emailTranscriptEnabled: Boolean
    ) : ConversationState()

    data class Created(
        val events: List<ChatItemUi>,
        val fields: ChatState.Initial
    ) : ConversationState()
}
