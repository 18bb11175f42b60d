/*
 * Handles an agent-reply push. It acts only when the push's chat id matches the one held in the
 * datastore, and it shows a notification only while the chat screen is not in the foreground. It
 * then makes sure the event exists locally, fetching and saving it if it is missing.
 */
package com.melvinia.beacon.chat.usecase

import com.melvinia.beacon.chat.data.ChatDatastore
import com.melvinia.beacon.chat.data.ChatEventRepository
import com.melvinia.beacon.chat.notification.ChatActivityMonitor
import com.melvinia.beacon.chat.notification.ChatNotificationDisplayer
import com.melvinia.beacon.internal.chat.model.ChatNotifications.BeaconChatReplyNotification
import timber.log.Timber

internal class ChatAgentReplyPushUseCase(
    private val chatNotificationDisplayer: ChatNotificationDisplayer,
    private val eventRepository: ChatEventRepository,
    private val chatActivityMonitor: ChatActivityMonitor,
    private val chatDatastore: ChatDatastore
) {
    suspend operator fun invoke(notification: BeaconChatReplyNotification) {
        if (isActiveChat(notification.chatId)) {
            // Display runs before the fetch, so a slow or failing fetch never delays or blocks the
            // notification.
            dispatchReply(notification)
            saveEventToDBIfNotAlreadySaved(notification.eventId)
        } else {
            Timber.d("Ignoring AgentReply push message has it's not for the active chat")
        }
    }

    private fun dispatchReply(notification: BeaconChatReplyNotification) {
        if (!chatActivityMonitor.isChatInForeground()) {
            chatNotificationDisplayer.showChatReply(notification)
        } else {
            Timber.d("Ignoring push message with eventId: ${notification.eventId} as chat is in foreground")
        }
    }

    private suspend fun saveEventToDBIfNotAlreadySaved(eventId: String) {
        // Any failure of the check or the fetch is logged and swallowed, so push handling does not
        // throw from here.
        try {
            if (!eventRepository.hasEvent(eventId)) {
                eventRepository.fetchAndSaveEvent(eventId)
            }
        } catch (t: Throwable) {
            Timber.e(t, "Could not add new event $eventId from push to DB")
        }
    }

    private fun isActiveChat(chatId: String): Boolean {
        return chatId == chatDatastore.getChatId()
    }
}
