/*
 * Handles the reply action from a conversation notification. It starts Koin, checks the intent
 * action against the reply action constant, then reads the direct-reply message under a fixed key,
 * along with the notification id and conversation id from the intent. The reply is sent through
 * the injected use case on the IO context. After that, a notification titled with two resolved
 * labels is posted on the UI context under the same id. The injected fields resolve lazily through
 * Koin, so handleReply starts Koin before any of them are touched.
 */
package com.melvinia.beacon.internal.ui.push.receiver

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.destination.KoinSetup
import com.melvinia.beacon.internal.ui.common.BeaconStringResolver
import com.melvinia.beacon.internal.ui.domain.conversation.reply.SendReplyUseCase
import com.melvinia.beacon.internal.ui.extensions.getDirectReplyMessage
import com.melvinia.beacon.notification.NotificationPoster
import com.melvinia.beacon.notification.reply.ConversationReplyNotifier
import com.melvinia.beacon.ui.R
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import org.koin.core.inject
import timber.log.Timber
import kotlin.coroutines.CoroutineContext

/**
 * A helper class for handling quick replies to Beacon messages from Android notifications.
 *
 * Note: This implementation uses BeaconKoinComponent with Koin for injecting things like
 * SendReplyUseCase and BeaconStringResolver.
 */
internal class ConversationNotificationReplyHandler(
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BeaconKoinComponent {

    val sendReplyUseCase: SendReplyUseCase by inject()

    val stringResolver: BeaconStringResolver by inject()

    val androidNotifications: NotificationPoster by inject()

    /**
     * Logs any exception escaping a launched coroutine; GlobalScope ties these jobs to no
     * lifecycle.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Timber.e(throwable, "ConversationNotificationReplyHandler CoroutineExceptionHandler Caught $throwable")
    }

    private val scope = GlobalScope + exceptionHandler

    fun handleReply(
        context: Context,
        intent: Intent
    ) {
        // Make sure Koin has been started.
        KoinSetup.startKoin(context)

        // Intents with any other action are ignored without effect.
        if (isReplyAction(intent.action)) {
            handleConversationReply(context, intent)
        }
    }

    fun canHandleAction(action: String?): Boolean {
        return isReplyAction(action)
    }

    private fun isReplyAction(action: String?): Boolean {
        return ConversationReplyNotifier.ACTION_REPLY == action
    }

    private fun handleConversationReply(
        context: Context,
        intent: Intent
    ) {
        // Built before launching, joining the received and waiting labels with one space.
        val title = stringResolver.getReceivedLabel() + " " + stringResolver.getWaitingForAnswerLabel()

        val message = intent.getDirectReplyMessage(
            key = "com.melvinia.beacon.NOTIFICATION_KEY_REPLY"
        )

        // Falls back to 0 when the extra is missing, so the update would then be posted under id
        // 0.
        val notificationId = intent.getIntExtra(Notification.EXTRA_NOTIFICATION_ID, 0)
        val conversationId = intent.getStringExtra(ConversationReplyNotifier.EXTRA_CONVERSATION_ID)

        val notificationChannelId = context.getString(R.string.hs_beacon_notification_channel_id)

        // Starts on the UI context and switches to IO only for the send. The notification is built
        // and shown only if the send returns without throwing.
        scope.launch(uiContext) {
            withContext(ioContext) {
                sendReplyUseCase(
                    conversationId = conversationId,
                    message = message.toString(),
                    emptyList()
                )
            }
            val updatedNotification: Notification =
                NotificationCompat.Builder(context, notificationChannelId)
                    .setSmallIcon(R.drawable.hs_beacon_ic_notification)
                    .setContentTitle(title)
                    .build()
            androidNotifications.showNotification(notificationId, updatedNotification)
        }
    }
}
