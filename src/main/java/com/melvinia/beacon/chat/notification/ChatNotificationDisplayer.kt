/*
 * Turns chat push payloads into Android notifications, one slot per chat, so replies, inactivity
 * warnings and chat-ended messages for a chat replace each other. A reply first tries to update
 * the active notification through the helper. Only when there is none, or the helper returns
 * false, is a messaging-style notification built with the agent as sender, plus mark-as-read and
 * reply actions. Each notification starts from buildChatNotification, which opens the chat screen
 * on the chat channel.
 */
package com.melvinia.beacon.chat.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import com.bumptech.glide.Glide
import com.melvinia.beacon.notification.NotificationHelper
import com.melvinia.beacon.notification.NotificationPoster
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity
import com.melvinia.beacon.internal.chat.model.ChatNotifications
import com.melvinia.beacon.internal.chat.model.ChatNotifications.BeaconChatReplyNotification
import com.melvinia.beacon.internal.chat.push.reciever.ChatNotificationReplyReceiver
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.extensions.fromHtml
import kotlin.math.abs
import timber.log.Timber

internal class ChatNotificationDisplayer(
    private val context: Context,
    private val notificationHelper: NotificationHelper,
    private val stringResolver: BeaconStrings,
    private val androidNotifications: NotificationPoster
) {

    fun showChatReply(chatReplyNotification: BeaconChatReplyNotification) {
        val notificationId = toNotificationId(chatReplyNotification.chatId)
        val existingNotification = androidNotifications.findActiveNotification(notificationId)

        existingNotification?.let {
            handleExistingNotification(it, notificationId, chatReplyNotification)
        } ?: showChatReplyNotification(notificationId, chatReplyNotification)
    }

    private fun handleExistingNotification(
        existingNotification: Notification,
        notificationId: Int,
        chatReply: BeaconChatReplyNotification
    ) {
        val reply = chatReply.body
        val agentName = chatReply.agentName ?: stringResolver.getDefaultAgentName()
        // The helper's boolean decides the path: false sends the reply down the full build path
        // below, which posts under the same id and so replaces the existing notification.
        val notificationAlreadyShown = notificationHelper.postNotification(
            existingNotification,
            notificationId,
            reply,
            agentName
        )
        if (!notificationAlreadyShown) {
            showChatReplyNotification(notificationId, chatReply)
        }
    }

    private fun showChatReplyNotification(
        notificationId: Int,
        chatReply: BeaconChatReplyNotification
    ) {
        val title = chatReply.title ?: stringResolver.getAgentRepliedDefaultTitle()
        val builder = buildChatNotification(title, chatReply.body)
        val person = buildSender(chatReply.agentName, chatReply.agentPhotoUrl)

        // The conversation's own user comes from the helper, while the message is attributed to
        // the agent person. The timestamp is the time of display, not of the agent's message, and
        // setBuilder attaches the style so build() renders it.
        val messagingStyle = NotificationCompat.MessagingStyle(notificationHelper.getPerson())
        messagingStyle.addMessage(chatReply.body.fromHtml(), System.currentTimeMillis(), person)
        messagingStyle.setBuilder(builder)

        // Both actions must be added before build() at the end, since the built Notification is
        // what gets posted.
        notificationHelper.addMarkAsReadAction(notificationId, builder)

        addReplyAction(notificationId, builder)

        androidNotifications.showNotification(notificationId, builder.build())
    }

    private fun buildChatNotification(title: String, body: String): NotificationCompat.Builder {
        val intent = ChatActivity.createIntent(context)

        val channelId = stringResolver.getChatChannelId()
        return notificationHelper.createNotification(title, body, intent, channelId)
    }

    private fun addReplyAction(
        notificationId: Int,
        builder: NotificationCompat.Builder
    ) {
        // Targets the reply receiver explicitly and carries this notification's id under the
        // platform's EXTRA_NOTIFICATION_ID key.
        val replyIntent = Intent(context, ChatNotificationReplyReceiver::class.java).apply {
            action = "com.melvinia.beacon.ACTION_CHAT_REPLY"
            putExtra(Notification.EXTRA_NOTIFICATION_ID, notificationId)
        }
        notificationHelper.addReplyAction(replyIntent, builder)
    }

    private fun buildSender(agentName: String?, agentPhotoUrl: String?): Person {
        val builder = Person.Builder()
            .setName(agentName ?: stringResolver.getDefaultAgentName())
        // The icon is optional: no URL or a failed download leaves a sender with only a name.
        agentPhotoUrl?.let { photoUrl ->
            loadAvatarBitmap(photoUrl)?.let { avatarBitmap ->
                val avatarIcon = IconCompat.createWithBitmap(avatarBitmap)
                builder.setIcon(avatarIcon)
            }
        }
        return builder.build()
    }

    private fun loadAvatarBitmap(photoUrl: String): Bitmap? {
        return try {
            // submit() followed by get() blocks the calling thread until Glide finishes the load;
            // clearing the target afterwards releases it back to Glide.
            val futureTarget = Glide.with(context)
                .asBitmap()
                .load(photoUrl)
                .submit()
            futureTarget.get().also { avatar ->
                Glide.with(context).clear(futureTarget)
            }
        } catch (t: Throwable) {
            Timber.e(t, "Error downloading agent avatar $photoUrl")
            null
        }
    }

    // One notification per chat, keyed by the chat id
    private fun toNotificationId(chatId: String) = abs(chatId.hashCode())

    /**
     * Always posts, replacing any notification already shown for this chat, with no mark-as-read
     * or reply actions.
     */
    fun showNotification(inactivityNotification: ChatNotifications.BeaconChatInactivityNotification) {
        val notificationId = toNotificationId(inactivityNotification.chatId)
        val notificationTitle = stringResolver.getInactivityNotificationTitle()
        val builder = buildChatNotification(notificationTitle, inactivityNotification.body)
        androidNotifications.showNotification(notificationId, builder.build())
    }

    fun showNotification(
        chatEndedNotification: ChatNotifications.BeaconChatEndedNotification
    ) {
        val notificationId = toNotificationId(chatEndedNotification.chatId)
        // Only updates a notification that is still active; if the user dismissed it or none was
        // shown, the end of the chat produces nothing.
        if (androidNotifications.findActiveNotification(notificationId) != null) {
            val builder = buildChatNotification(stringResolver.getChatEndedTitle(), chatEndedNotification.body)
            // Overrides the chat-screen intent from buildChatNotification: tapping opens the
            // conversations list instead, the intent can be used once, and auto-cancel removes the
            // notification on tap.
            builder.setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    BeaconConversationsActivity.createIntent(context),
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            builder.setAutoCancel(true)
            androidNotifications.showNotification(notificationId, builder.build())
        }
    }

    companion object {
        private val replyNotificationKey = "com.melvinia.beacon.NOTIFICATION_KEY_REPLY"

        fun getReplyNotificationKey() = replyNotificationKey
    }
}
