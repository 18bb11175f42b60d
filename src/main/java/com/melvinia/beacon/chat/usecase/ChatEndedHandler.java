/*
 * Reacts to a chat-ended push for the chat that the datastore holds as active. When that chat is
 * not on screen, the handler shows the ended notification and then ends the chat through ChatState
 * with the agent-ended reason. Otherwise it only logs and leaves all state untouched. A push for a
 * foreground chat or for another chat therefore has no effect beyond the log line.
 */
package com.melvinia.beacon.chat.usecase;

import com.melvinia.beacon.chat.data.ChatDatastore;
import com.melvinia.beacon.chat.events.ChatState;
import com.melvinia.beacon.chat.notification.ChatActivityMonitor;
import com.melvinia.beacon.chat.notification.ChatNotificationDisplayer;
import com.melvinia.beacon.internal.chat.model.ChatNotifications;

import kotlin.jvm.internal.Intrinsics;

public final class ChatEndedHandler {
    private final ChatNotificationDisplayer chatNotificationDisplayer;
    private final ChatActivityMonitor chatActivityMonitor;
    private final ChatState chatState;
    private final ChatDatastore chatDatastore;

    public ChatEndedHandler(ChatNotificationDisplayer chatNotificationDisplayer, ChatActivityMonitor chatActivityMonitor, ChatState chatState, ChatDatastore chatDatastore) {
        Intrinsics.checkParameterIsNotNull(chatNotificationDisplayer, "chatNotificationDisplayer");
        Intrinsics.checkParameterIsNotNull(chatActivityMonitor, "chatActivityMonitor");
        Intrinsics.checkParameterIsNotNull(chatState, "chatState");
        Intrinsics.checkParameterIsNotNull(chatDatastore, "chatDatastore");
        this.chatNotificationDisplayer = chatNotificationDisplayer;
        this.chatActivityMonitor = chatActivityMonitor;
        this.chatState = chatState;
        this.chatDatastore = chatDatastore;
    }

    /**
     * Intrinsics.areEqual is null-safe equality, so a push with a null chat id matches only when
     * no chat id is stored; for example, both null gives true. Both this match and the background
     * check must hold.
     */
    private final boolean isActiveChatInBackground(String chatId) {
        return Intrinsics.areEqual(chatId, this.chatDatastore.getChatId()) && !this.chatActivityMonitor.isChatInForeground();
    }

    public final void handleChatEnded(ChatNotifications.BeaconChatEndedNotification beaconChatEndedNotification) {
        Intrinsics.checkParameterIsNotNull(beaconChatEndedNotification, "chatEndedNotification");
        if (isActiveChatInBackground(beaconChatEndedNotification.getChatId())) {
            this.chatNotificationDisplayer.showNotification(beaconChatEndedNotification);
            // Runs after the notification is shown; the clean-up that ending starts keeps an ended
            // chat's notifications, so the user is told.
            this.chatState.endChat(ChatState.EndReason.AGENT_END_CHAT);
        } else {
            // Ignored pushes are written only to the debug log; nothing is shown and the chat is
            // not ended.
            timber.log.Timber.d("Ignoring ChatEnded push message for chat " + beaconChatEndedNotification.getChatId() + " is in foreground or for different chat");
        }
    }
}
