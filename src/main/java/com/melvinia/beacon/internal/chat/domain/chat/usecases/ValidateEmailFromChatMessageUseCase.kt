/*
 * If a chat message passes the email check, it is saved as the user's email and sent as a
 * localOnly message, a status the send use case never switches to waitingChatCreation. In that
 * case it returns true. Any other text is left alone and returns false.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecases

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.ui.extensions.isValidForEmail

internal class ValidateEmailFromChatMessageUseCase(
    private val beaconDatastore: BeaconDatastore,
    private val sendChatMessageUseCase: SendChatMessageUseCase
) {

    suspend operator fun invoke(chatMessage: String): Boolean {
        return if (chatMessage.isValidForEmail()) {
            beaconDatastore.setEmail(chatMessage)
            sendChatMessageUseCase(chatMessage = chatMessage, status = ChatEventStatus.localOnly)
            true
        } else {
            false
        }
    }
}
