/*
 * Adds the interactive parts of chat notifications and updates a notification already on screen.
 * Both action methods build broadcast PendingIntents keyed by notification id, so each
 * notification's intents stay separate. postNotification reads the messaging style of the active
 * notification, copies its title and recent messages into a new platform style, appends the new
 * message and reposts through NotificationPoster under the same id; it posts nothing and returns
 * false when no messaging style can be read.
 */
package com.melvinia.beacon.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.melvinia.beacon.internal.common.push.receiver.MarkAsReadReceiver;
import com.melvinia.beacon.internal.ui.common.BeaconStrings;
import com.melvinia.beacon.internal.ui.common.ProgressState;
import com.melvinia.beacon.internal.ui.extensions.StringExtensionsKt;
import com.melvinia.beacon.ui.R;

import java.util.List;

public final class MessageNotificationFactory extends BaseNotificationFactory {

    /**
     * Size above which addMessages drops the first stored message before copying the history.
     */
    private static final int MAX_MESSAGES = 4;

    private final NotificationPoster androidNotifications;

    public MessageNotificationFactory(
        Context context,
        ProgressState beaconColours,
        BeaconStrings stringResolver,
        NotificationPoster androidNotifications
    ) {
        super(context, beaconColours, stringResolver);
        this.androidNotifications = androidNotifications;
    }

    @Override
    public void addMarkAsReadAction(int id, NotificationCompat.Builder builder) {
        // The notification id travels as an extra so MarkAsReadReceiver can tell which
        // notification the action came from.
        Intent markAsReadIntent = new Intent(getContext(), MarkAsReadReceiver.class);
        markAsReadIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, id);

        // The id as request code keeps one PendingIntent per notification; FLAG_UPDATE_CURRENT
        // refreshes the id extra when that PendingIntent already exists.
        PendingIntent markAsReadPendingIntent =
            PendingIntent.getBroadcast(
                getContext(),
                id,
                markAsReadIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

        String markAsReadActionLabel = getStringResolver().getMarkAsReadActionLabel();
        NotificationCompat.Action markAsReadAction =
            new NotificationCompat.Action.Builder(android.R.drawable.ic_notification_clear_all, markAsReadActionLabel, markAsReadPendingIntent)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                .build();

        builder.addAction(markAsReadAction);
    }

    @Override
    public void addReplyAction(
        Intent messageReplyIntent,
        NotificationCompat.Builder builder
    ) {
        String replyLabel = getStringResolver().getReplyActionLabel();

        // Text typed into the notification is stored under this key in the results bundle, so
        // whatever receives messageReplyIntent must read it with the same key.
        RemoteInput remoteInput = new RemoteInput.Builder("com.melvinia.beacon.NOTIFICATION_KEY_REPLY")
            .setLabel(replyLabel)
            .build();

        // The notification id is the request code, so each notification keeps its own reply intent
        // and FLAG_UPDATE_CURRENT refreshes only that notification's extras.
        PendingIntent pendingReplyIntent = PendingIntent.getBroadcast(
            getContext(),
            messageReplyIntent.getIntExtra(Notification.EXTRA_NOTIFICATION_ID, 0),
            messageReplyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );

        // The reply PendingIntent is mutable because the system must fill the typed text into
        // messageReplyIntent; an intent without the id extra gets request code 0.
        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(
            R.drawable.hs_beacon_notif_action_reply,
            replyLabel,
            pendingReplyIntent
        )
            .addRemoteInput(remoteInput)
            .build();

        builder.addAction(replyAction);
    }

    @Override
    public boolean postNotification(
        Notification activeNotification,
        int notificationId,
        String message,
        String senderName
    ) {
        // Null means the active notification had no messaging style to extend.
        Notification.MessagingStyle messagingStyle = buildMessagingStyle(activeNotification);

        if (messagingStyle != null) {
            // Recovering the builder keeps the posted notification's channel, icon, intents and
            // actions, so only the style changes.
            Notification.Builder recoveredBuilder = Notification.Builder.recoverBuilder(getContext(), activeNotification);
            messagingStyle.addMessage(new Notification.MessagingStyle.Message(
                StringExtensionsKt.fromHtml(message), System.currentTimeMillis(), senderName));

            recoveredBuilder.setStyle(messagingStyle);
            // Only-alert-once keeps the repost from replaying the base builder's sound while the
            // notification is already showing.
            recoveredBuilder.setOnlyAlertOnce(true);
            // True is returned once the notification is handed to the poster, even if the poster
            // skips notify because notifications are disabled.
            androidNotifications.showNotification(notificationId, recoveredBuilder.build());
            return true;
        }
        return false;
    }

    private Notification.MessagingStyle buildMessagingStyle(Notification activeNotification) {
        NotificationCompat.MessagingStyle activeStyle =
            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(activeNotification);

        if (activeStyle != null) {
            Notification.MessagingStyle messagingStyle = new Notification.MessagingStyle(getPerson().getName());
            messagingStyle.setConversationTitle(activeStyle.getConversationTitle());

            List<NotificationCompat.MessagingStyle.Message> messages = activeStyle.getMessages();
            addMessages(messages, messagingStyle);
            return messagingStyle;
        }
        return null;
    }

    private void addMessages(
        List<NotificationCompat.MessagingStyle.Message> messages,
        Notification.MessagingStyle messagingStyle
    ) {
        if (messages == null || messages.isEmpty()) {
            return;
        }

        // don't display too many messages.
        if (messages.size() > MAX_MESSAGES) {
            // Only one entry is dropped per call: with five stored messages the first is removed,
            // four are copied and postNotification appends the new one, so five are shown. The
            // removal works on the list returned by getMessages.
            messages.remove(0);
        }

        for (NotificationCompat.MessagingStyle.Message message : messages) {
            messagingStyle.addMessage(
                new Notification.MessagingStyle.Message(message.getText(), message.getTimestamp(), message.getSender()));
        }
    }
}
