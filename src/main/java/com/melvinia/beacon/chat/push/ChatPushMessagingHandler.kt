/*
 * Turns incoming push data maps into chat notifications and sends each one to its handler. The
 * parser builds a notification from the map, and handlePushMessage picks the handler by the
 * notification's type. Ended and inactivity notifications run at once on the caller's thread.
 * Reply notifications are launched on a coroutine scope built from the injected context, the job
 * and a logging exception handler, so the caller gets true before the reply work finishes.
 */
package com.melvinia.beacon.chat.push

import com.melvinia.beacon.internal.chat.model.ChatNotifications.BeaconChatEndedNotification
import com.melvinia.beacon.internal.chat.model.ChatNotifications.BeaconChatInactivityNotification
import com.melvinia.beacon.internal.chat.model.ChatNotifications.BeaconChatReplyNotification
import com.melvinia.beacon.chat.usecase.ChatAgentReplyPushUseCase
import com.melvinia.beacon.chat.usecase.ChatEndedHandler
import com.melvinia.beacon.chat.usecase.ChatInactivityHandler
import com.melvinia.beacon.notification.PushMessageHandler
import com.melvinia.beacon.internal.ui.model.BeaconNotification
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import timber.log.Timber

internal class ChatPushMessagingHandler(
  private val notificationParser: ChatNotificationParser,
  private val chatAgentReplyPushUseCase: ChatAgentReplyPushUseCase,
  private val inactivityPushUseCase: ChatInactivityHandler,
  private val chatEndedPushUseCase: ChatEndedHandler,
  ioContext: CoroutineContext = Dispatchers.IO,
  job: Job = SupervisorJob()
) : PushMessageHandler {

  // Logs failures of coroutines launched while handling pushes
  internal class ChatExceptionHandler(key: CoroutineContext.Key<*>) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
      // This is where failures in launched reply coroutines end up, and they are only logged, so
      // they never change the true that handlePushMessage has already returned.
      Timber.e(exception, " ChatPushHelper CoroutineExceptionHandler Caught ${exception.message}")
    }
  }

  /**
   * It is registered under the standard CoroutineExceptionHandler key so that the coroutine
   * machinery finds it in the scope's context.
   */
  private val exceptionHandler = ChatExceptionHandler(CoroutineExceptionHandler.Key)
  /**
   * The shared supervisor job is the parent of every launched reply, so a failing reply leaves the
   * replies launched afterwards to run.
   */
  private val scope = CoroutineScope(ioContext + job + exceptionHandler)

  private fun handleChatEnded(notification: BeaconChatEndedNotification): Boolean {
    chatEndedPushUseCase.handleChatEnded(notification)
    return true
  }

  private fun handleChatInactivity(notification: BeaconChatInactivityNotification): Boolean {
    inactivityPushUseCase.handleInactivity(notification)
    return true
  }

  private fun handleChatReply(notification: BeaconChatReplyNotification): Boolean {
    // The launch does not wait for the reply work, so this returns true even if invoke later
    // throws.
    scope.launch {
      chatAgentReplyPushUseCase.invoke(notification)
    }
    return true
  }

  private fun handleUnsupportedPayload(data: Map<String, String>): Boolean {
    Timber.i("Cannot process push payload as it is unsupported at this time: $data")
    // Returning false tells the caller that the payload was parsed but no chat handler took it.
    return false
  }

  override fun handlePushMessage(data: Map<String, String>): Boolean {
    // The flag starts as false, so if parsing or a handler throws a RuntimeException, the method
    // returns false.
    var successHandling = false
    try {
      val notification = notificationParser.parse(data)
      successHandling = when (notification) {
        is BeaconChatReplyNotification -> handleChatReply(notification)
        is BeaconChatInactivityNotification -> handleChatInactivity(notification)
        is BeaconChatEndedNotification -> handleChatEnded(notification)
        else -> handleUnsupportedPayload(data)
      }
    } catch (e: RuntimeException) {
      // Only RuntimeException is caught here, and any other Throwable from the parser or a handler
      // goes up to the caller.
      Timber.i("Cannot process push payload. ${e.message}")
    }
    return successHandling
  }

  /**
   * This only checks that the data is a chat payload without parsing it, so true here does not
   * mean that handlePushMessage will return true.
   */
  fun canHandle(data: Map<String, String>): Boolean = BeaconNotification.isChat(data)
}
