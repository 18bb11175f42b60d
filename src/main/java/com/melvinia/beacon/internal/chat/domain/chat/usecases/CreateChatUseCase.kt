/*
 * Starts a chat only when the datastore reports the chat open and the current user has an email;
 * otherwise it sets the shared chat state to idle or missing-email and stops. With both in place,
 * it identifies the customer and registers a push token if needed. It then sends the user, the
 * recent timeline events and the stored subject to the repository, and moves the chat state to
 * created and then to awaiting an agent.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecases

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.chat.data.ChatEventRepository
import com.melvinia.beacon.internal.chat.data.ChatRepository
import com.melvinia.beacon.chat.events.ChatState
import com.melvinia.beacon.data.tracking.TimelineEventHistory
import com.melvinia.beacon.notification.PushTokenRegistry
import com.melvinia.beacon.internal.ui.common.identify.IdentifyCustomerUseCase
import com.melvinia.beacon.internal.ui.model.TimelineEvent

internal class CreateChatUseCase(
    private val datastore: BeaconDatastore,
    private val chatState: ChatState,
    private val chatRepository: ChatRepository,
    private val eventRepository: ChatEventRepository,
    private val uploadEventsPostChatCreationUseCase: UploadEventsPostChatCreationUseCase,
    private val tracker: TimelineEventHistory,
    private val pushSubscriptionDelegate: PushTokenRegistry,
    private val identifyCustomerUseCase: IdentifyCustomerUseCase,
) {
    private fun isChatOpen() = datastore.isChatOpen

    suspend operator fun invoke() {
        if (!isChatOpen()) {
            chatState.goIdle()
            return
        }
        // With no email known the chat waits: the help bot asks for it, and the chat is created
        // once the email has been given (the first message is kept as the subject meanwhile).
        if (datastore.currentUser().email.isNullOrEmpty()) {
            chatState.markMissingEmail()
            return
        }

        identifyCustomerUseCase()
        registerPushTokenIfNeeded()

        tracker.add(
            TimelineEvent.ChatStarted(url = "Whats this for on SDK?"),
        )

        val subjectEvent = eventRepository.getSubjectEvent()
        // A missing subject event or body becomes an empty string, so the chat is still created,
        // just with an empty message.
        val subjectBody = subjectEvent?.body.orEmpty()

        val createChatResponse =
            chatRepository.createChat(
                datastore.currentUser().email.orEmpty(),
                datastore.currentUser(),
                tracker.getRecent(),
                message = subjectBody,
            )

        // The clear comes after createChat has read getRecent, so the ChatStarted event added
        // above is sent before the history is dropped. If createChat throws, the history is kept
        // and none of the later state changes run.
        tracker.clear()

        chatState.createChat()

        // The upload needs the customer id that exists only in the createChat response, so it
        // can't run any earlier.
        uploadEventsPostChatCreationUseCase(createChatResponse.customerId)

        chatState.awaitAgent()
    }

    private suspend fun registerPushTokenIfNeeded() {
        if (pushSubscriptionDelegate.shouldRegisterPushToken()) {
            pushSubscriptionDelegate.registerPushToken()
        }
    }
}
