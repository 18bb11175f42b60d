/*
 * Validates an email, stores a valid one and then loads the first conversation page through
 * ShowPreviousMessagesUseCase; invalid input stores nothing.
 */
package com.melvinia.beacon.internal.ui.domain.conversations.usecases

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.action.model.ConversationListEvent
import com.melvinia.beacon.internal.ui.extensions.isValidForEmail

internal class SetEmailForConversationsUseCase(
    private val dataStore: BeaconDatastore,
    private val showPreviousMessagesUseCase: ShowPreviousMessagesUseCase
) {

    suspend fun setEmail(email: String): ConversationListEvent {
        return when {
            // Blank input is checked first and gives Refreshing; text that is not blank but fails
            // validation gives Idle.
            email.isBlank() -> ConversationListEvent.Refreshing
            email.isValidForEmail() -> storeEmail(email)
            else -> ConversationListEvent.Idle
        }
    }

    private suspend fun storeEmail(email: String): ConversationListEvent {
        dataStore.setEmail(email)
        return showPreviousMessagesUseCase.execute()
    }
}
