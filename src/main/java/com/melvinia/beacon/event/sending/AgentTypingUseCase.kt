/*
 * Keeps one local-only "agent is typing" event in the chat store in step with typing signals. A
 * true signal saves that event under a fixed ID, authored by the current chat user, and relaunches
 * a timer job that deletes it after 2.2 seconds. Repeated true signals therefore keep it alive
 * until 2.2 seconds after the last one. A false signal cancels the timer and deletes the event at
 * once.
 */
package com.melvinia.beacon.event.sending

import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.internal.chat.model.UserApi
import com.melvinia.beacon.chat.data.ChatEventRepository
import com.melvinia.beacon.internal.chat.data.ChatRepository
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class AgentTypingUseCase(
  private val chatEventRepository: ChatEventRepository,
  private val chatRepository: ChatRepository,
  private val mapper: Mapper,
  ioContext: CoroutineContext = Dispatchers.IO,
  private var timer: Job = Job()
) {

  private val exceptionHandler = ExceptionHandler()
  /**
   * Timer coroutines run on the given context, which is IO by default, and uncaught failures in
   * them are logged through ExceptionHandler.
   */
  private val scope = CoroutineScope(ioContext + exceptionHandler)

  private fun createTypingEvent(author: UserApi): ChatEventApi {
    return ChatEventApi(
        AGENT_IS_TYPING_EVENT_ID,
        ChatEventType.isTypingMessage,
        "",
        author = author
    )
  }

  private fun clearTypingEvent() {
    // Cancelling first keeps a pending timer from running a second delete after this one.
    timer.cancel()
    chatEventRepository.deleteEvent(AGENT_IS_TYPING_EVENT_ID)
  }

  private suspend fun whenAgentIsTyping() {
    // If there is no current chat user, nothing is saved and no timer starts.
    chatRepository.loadCurrentChatUser()?.let {
      val typingEvent = createTypingEvent(mapper.mapToApi(it))
      chatEventRepository.saveEvent(typingEvent, ChatEventStatus.localOnly)
      runTypingTimeout()
    }
  }

  companion object {
    internal const val AGENT_IS_TYPING_EVENT_ID = "AGENT_IS_TYPING_EVENT_ID"
    private const val AGENT_IS_TYPING_DELAY = 2200L
  }

  // Removes the local typing event once the agent has stopped typing for a while
  private suspend fun runTypingTimeout() {
    // Cancelling the earlier job means only the newest timer can remove the event; for example,
    // signals at 0 s and 1.5 s remove it at 3.7 s, not at 2.2 s.
    timer.cancel()
    timer = scope.launch {
      delay(AGENT_IS_TYPING_DELAY)
      chatEventRepository.deleteEvent(AGENT_IS_TYPING_EVENT_ID)
    }
  }

  suspend operator fun invoke(isTyping: Boolean) {
    if (isTyping) {
      whenAgentIsTyping()
    } else {
      clearTypingEvent()
    }
  }

  class ExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
      CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
      Timber.e(exception, " AgentTypingUseCase CoroutineExceptionHandler Caught ${exception.message}")
    }
  }
}
