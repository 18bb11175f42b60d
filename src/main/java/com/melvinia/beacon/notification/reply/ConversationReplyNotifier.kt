/*
 * Builds and posts a system notification for a conversation reply. Tapping it opens the
 * conversation, and it offers inline-reply and mark-as-read actions. The conversation id doubles
 * as the notification id, so notifications for the same conversation share one id.
 */
package com.melvinia.beacon.notification.reply

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.melvinia.beacon.notification.NotificationHelper
import com.melvinia.beacon.notification.NotificationPoster
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.domain.conversation.BeaconConversationActivity
import com.melvinia.beacon.internal.ui.model.BeaconConversationReplyNotification
import com.melvinia.beacon.internal.ui.push.receiver.ConversationNotificationReplyReceiver

class ConversationReplyNotifier(
    private val context: Context,
    private val notificationHelper: NotificationHelper,
    private val stringResolver: BeaconStrings,
    private val androidNotifications: NotificationPoster
) {

    companion object {
        /**
         * These are the action and extra key that the reply intent carries; any code reading that
         * intent has to use the same strings.
         */
        internal const val ACTION_REPLY = "com.melvinia.beacon.ACTION_REPLY"
        internal const val EXTRA_CONVERSATION_ID = "com.melvinia.beacon.EXTRA_CONVERSATION_ID"
    }

    // Adds an inline reply action that is delivered to ConversationNotificationReplyReceiver.
    private fun addReplyAction(
        conversationId: String,
        notificationId: Int,
        builder: NotificationCompat.Builder
    ) {
        val intent = Intent(context, ConversationNotificationReplyReceiver::class.java)
        intent.action = ACTION_REPLY
        intent.putExtra(EXTRA_CONVERSATION_ID, conversationId)
        // Putting the notification id on the reply intent lets whoever handles the reply find the
        // notification it came from.
        intent.putExtra(Notification.EXTRA_NOTIFICATION_ID, notificationId)

        notificationHelper.addReplyAction(intent, builder)
    }

    fun showReplyNotification(notification: BeaconConversationReplyNotification) {
        val conversationId = notification.conversationId
        // Needs a numeric conversation id: "123" gives notification id 123, while a non-numeric
        // string makes toInt throw NumberFormatException.
        val notificationId = conversationId.toInt()
        val channelId = stringResolver.getNotificationChannelId()

        val conversationIntent = BeaconConversationActivity.createIntent(context, notification)
        val builder = notificationHelper.createNotification(
            notification.title,
            notification.body,
            conversationIntent,
            channelId
        )
        // Both actions have to be added before build(), because the built Notification reflects
        // only the builder's state at that moment.
        addReplyAction(conversationId, notificationId, builder)
        notificationHelper.addMarkAsReadAction(notificationId, builder)
        androidNotifications.showNotification(notificationId, builder.build())
    }
}
