/*
 * Handles a direct reply typed into a chat notification. After starting Koin and checking the
 * intent action, it reads the notification id and the reply text. It sends the text through the
 * send-message use case on the IO context. Then, back on the UI context, it reposts the
 * still-active notification through the notification helper with the message and the helper's
 * person name. Dependencies come lazily from the Koin root scope, so handleReply must start Koin
 * before any of them is used.
 */
package com.melvinia.beacon.internal.chat.push.reciever

import android.app.Notification
import android.content.Context
import android.content.Intent
import com.melvinia.beacon.chat.notification.ChatNotificationDisplayer
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.destination.KoinSetup
import com.melvinia.beacon.notification.NotificationHelper
import com.melvinia.beacon.notification.NotificationPoster
import com.melvinia.beacon.internal.chat.domain.chat.usecases.SendChatMessageUseCase
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.ui.extensions.getDirectReplyMessage
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class ChatNotificationReplyHandler(
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BeaconKoinComponent {

    /**
     * The scope and the dependencies below are resolved lazily, so Koin is first asked after
     * handleReply calls KoinSetup.startKoin.
     */
    private val koinScope by lazy { getKoin()._scopeRegistry.rootScope }
    private val androidNotifications: NotificationPoster by lazy {
        koinScope.get<NotificationPoster>(NotificationPoster::class, null, null)
    }
    private val notificationHelper: NotificationHelper by lazy {
        koinScope.get<NotificationHelper>(NotificationHelper::class, null, null)
    }
    private val sendChatMessageUseCase: SendChatMessageUseCase by lazy {
        koinScope.get<SendChatMessageUseCase>(SendChatMessageUseCase::class, null, null)
    }

    /**
     * Logs any uncaught failure from the launched coroutine instead of leaving it to the default
     * uncaught-exception handling.
     */
    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            timber.log.Timber.e(exception, "ChatNotificationReplyHandler CoroutineExceptionHandler Caught $exception")
        }
    }

    /**
     * GlobalScope keeps the work running after the broadcast receiver returns.
     */
    private val scope = GlobalScope + exceptionHandler

    private fun handleChatReply(id: Int, message: CharSequence?) {
        scope.launch(uiContext) {
            // The send finishes before the notification lookup, so a repost only follows a
            // completed send; if the send throws, nothing is reposted and the handler logs it.
            withContext(ioContext) {
                sendChatMessageUseCase(message.toString(), ChatEventStatus.toUpload)
            }
            // With no active notification for this id, the coroutine ends after the send without
            // reposting.
            val notification = androidNotifications.findActiveNotification(id) ?: return@launch

            notificationHelper.postNotification(
                notification,
                id,
                message.toString(),
                notificationHelper.getPerson().name.toString()
            )
        }
    }

    /**
     * Only this exact action string matches; a null action never does.
     */
    private fun isChatReplyAction(action: String?) =
        "com.melvinia.beacon.ACTION_CHAT_REPLY" == action

    fun isReplyAction(action: String?) = isChatReplyAction(action)

    fun handleReply(context: Context, intent: Intent) {
        KoinSetup.startKoin(context)

        // handleReply checks the action itself, so callers need not call isReplyAction first.
        if (isChatReplyAction(intent.action)) {
            handleChatReply(
                id = intent.getIntExtra(Notification.EXTRA_NOTIFICATION_ID, 0),
                message = intent.getDirectReplyMessage(ChatNotificationDisplayer.getReplyNotificationKey())
            )
        }
    }
}
