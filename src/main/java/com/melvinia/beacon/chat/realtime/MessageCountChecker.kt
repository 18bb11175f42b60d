/*
 * Runs a repeating background check: after every wait of delay ms it calls the message count use
 * case and then the refresh callback given to start. start stores the callback, cancels any
 * earlier job and launches a new loop; stop cancels the current one. Failures go to the chat error
 * handler, and the loop goes on either way.
 */
package com.melvinia.beacon.chat.realtime

import com.melvinia.beacon.chat.events.ChatErrorHandler
import com.melvinia.beacon.event.sending.MessageCountCheckerUseCase
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

internal class MessageCountChecker(
  private val messageCountCheckerUseCase: MessageCountCheckerUseCase,
  private val chatErrorHandler: ChatErrorHandler,
  ioContext: CoroutineContext = Dispatchers.IO,
  private var timer: Job = Job(),
  private val delay: Long = 30000L
) {

  /**
   * Registered under the CoroutineExceptionHandler key, so exceptions that escape the launched
   * loop are logged rather than rethrown.
   */
  private val exceptionHandler = CoroutineErrorHandler(CoroutineExceptionHandler)
  private val scope = CoroutineScope(ioContext + exceptionHandler)
  private var pusherRefresh: () -> Unit = NoOpRefresh

  class CoroutineErrorHandler(key: CoroutineContext.Key<*>) :
    AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
      Timber.e(exception, "MessageCountChecker Coroutine ExceptionHandler Caught $exception")
    }
  }

  /**
   * Waits [delay] ms, checks the message count, refreshes the pusher and then repeats.
   */
  private suspend fun recursiveMessageCountCheck() {
    // Being outside the try, this throws once the job is cancelled, which is what ends the loop.
    delay(delay)
    try {
      messageCountCheckerUseCase()
      pusherRefresh()
    } catch (t: Throwable) {
      val handled = chatErrorHandler.handleAgentEndChat(t)
      if (!handled) {
        Timber.e("Ignoring Error checking the message count as we'll try again in soon. ${t.message}")
      }
    }
    recursiveMessageCountCheck()
  }

  fun stop() {
    if (timer.isActive)
      timer.cancel()
  }

  /**
   * Starts a job that checks the message count on a regular interval.
   */
  fun start(pusherRefresh: () -> Unit) {
    this.pusherRefresh = pusherRefresh
    // Cancelling first keeps a repeated start from leaving two loops running.
    timer.cancel()
    timer = scope.launch {
      recursiveMessageCountCheck()
    }
  }

  private object NoOpRefresh : () -> Unit {
    override fun invoke() {
      /* no-op */
    }
  }
}
