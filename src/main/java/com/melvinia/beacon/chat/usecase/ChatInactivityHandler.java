/*
 * Shows an inactivity push as a notification only when its chat id matches the datastore's active
 * chat and that chat is not in the foreground. Unlike the chat-ended handler, it changes no chat
 * state, so the chat stays active either way. Any other push is just logged at debug level.
 */
package com.melvinia.beacon.chat.usecase;

import com.melvinia.beacon.chat.data.ChatDatastore;
import com.melvinia.beacon.chat.notification.ChatActivityMonitor;
import com.melvinia.beacon.chat.notification.ChatNotificationDisplayer;
import com.melvinia.beacon.internal.chat.model.ChatNotifications;

import kotlin.jvm.internal.Intrinsics;

public final class ChatInactivityHandler {
    private final ChatNotificationDisplayer chatNotificationDisplayer;
    private final ChatActivityMonitor chatActivityMonitor;
    private final ChatDatastore chatDatastore;

    public ChatInactivityHandler(ChatNotificationDisplayer chatNotificationDisplayer, ChatActivityMonitor chatActivityMonitor, ChatDatastore chatDatastore) {
        Intrinsics.checkParameterIsNotNull(chatNotificationDisplayer, "chatNotificationDisplayer");
        Intrinsics.checkParameterIsNotNull(chatActivityMonitor, "chatActivityMonitor");
        Intrinsics.checkParameterIsNotNull(chatDatastore, "chatDatastore");
        this.chatNotificationDisplayer = chatNotificationDisplayer;
        this.chatActivityMonitor = chatActivityMonitor;
        this.chatDatastore = chatDatastore;
    }

    /**
     * Uses the same null-safe match as the chat-ended handler: with a stored id a, a push for id b
     * gives false, as does any push while the chat is in the foreground.
     */
    private final boolean isActiveChatInBackground(String chatId) {
        return Intrinsics.areEqual(chatId, this.chatDatastore.getChatId()) && !this.chatActivityMonitor.isChatInForeground();
    }

    public final void handleInactivity(ChatNotifications.BeaconChatInactivityNotification inactivityNotification) {
        Intrinsics.checkParameterIsNotNull(inactivityNotification, "inactivityNotification");
        if (isActiveChatInBackground(inactivityNotification.getChatId())) {
            this.chatNotificationDisplayer.showNotification(inactivityNotification);
        } else {
            timber.log.Timber.d("Ignoring ChatInactivity push message for chat " + inactivityNotification.getChatId() + " is in foreground or for different chat");
        }
    }
}
