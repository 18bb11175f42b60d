/*
 * Handles a push payload map by parsing it into a reply notification and showing it through the
 * ConversationReplyNotifier.
 */
package com.melvinia.beacon.notification;

import com.melvinia.beacon.notification.reply.ConversationReplyNotifier;
import com.melvinia.beacon.internal.ui.model.BeaconConversationReplyNotification;
import com.melvinia.beacon.internal.ui.model.BeaconNotification;

import java.util.Map;

import timber.log.Timber;

public final class ReplyNotificationHandler implements PushMessageHandler {
    private final ConversationReplyNotifier displayer;

    public ReplyNotificationHandler(ConversationReplyNotifier displayer) {
        this.displayer = displayer;
    }

    @Override
    public boolean handlePushMessage(Map<String, String> data) {
        try {
            BeaconConversationReplyNotification notification = BeaconConversationReplyNotification.Companion.from(data);
            displayer.showReplyNotification(notification);
            return true;
        } catch (RuntimeException e) {
            Timber.i("Cannot process push payload. " + e.getMessage());
            return false;
        }
    }

    /**
     * Checks the payload on its own; handlePushMessage does not call this, so callers decide the
     * order.
     */
    public boolean isConversationPush(Map<String, String> data) {
        return BeaconNotification.Companion.isConversation(data);
    }
}
