/*
 * Routes realtime chat events, given as an event name and raw data, to per-event actions that
 * update chat storage, chat state and the visible transcript. handleEvent is the single entry
 * point: it parses synchronously, then dispatches on the event type. Most branches launch their
 * work on the shared scope and return at once, but ending a chat runs on the caller's thread.
 * Agent join and leave move ChatState between started and awaiting an agent, while typing and
 * message events are delegated to use cases by id or flag.
 */
package com.melvinia.beacon.chat.realtime

import com.melvinia.beacon.chat.data.ChatDatastore
import com.melvinia.beacon.internal.chat.data.ChatRepository
import com.melvinia.beacon.chat.events.ChatState
import com.melvinia.beacon.chat.events.HelpBotMessenger
import com.melvinia.beacon.event.sending.AgentTypingUseCase
import com.melvinia.beacon.event.sending.MessageAddedUseCase
import com.melvinia.beacon.event.sending.MessageUpdatedUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.ChatEventReceiver
import com.melvinia.beacon.internal.chat.model.RealtimeEventData
import com.melvinia.beacon.internal.chat.model.UserApi
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import timber.log.Timber
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * ioContext defaults to Dispatchers.IO; any context passed here becomes the dispatcher for every
 * launched handler.
 */
internal class RealtimeEventHandler(
    private val chatRepository: ChatRepository,
    private val parser: RealtimeEventParser,
    private val chatState: ChatState,
    private val helpBot: HelpBotMessenger,
    private val stringResolver: BeaconStrings,
    private val saveLineItemUseCase: ChatEventReceiver,
    private val agentTypingUseCase: AgentTypingUseCase,
    private val messageAddedUseCase: MessageAddedUseCase,
    private val messageUpdatedUseCase: MessageUpdatedUseCase,
    private val chatDatastore: ChatDatastore,
    ioContext: CoroutineContext = Dispatchers.IO
) {
    /**
     * Fallback name for the connected message when the joining agent has no displayName.
     */
    private val agentName = "Agent"
    private val job = SupervisorJob()
    private val exceptionHandler = RealtimeExceptionHandler()
    /**
     * A supervisor job keeps one failing handler from cancelling this scope, so later events are
     * still handled; the handler logs what reaches it.
     */
    private val scope = CoroutineScope(ioContext + job + exceptionHandler)

    /**
     * With the default IO context, jobs launched for successive events can run in parallel, so
     * they need not finish in the order the events arrived. Unsupported parsed events are only
     * logged.
     */
    fun handleEvent(eventName: String, data: String) {
        when (val event = parser.parseRealtimeEvent(eventName, data)) {
            is RealtimeEventData.AddMessage -> handleMessageAdded(event.id)
            is RealtimeEventData.UpdateMessage -> handleMessageUpdated(event.id)
            is RealtimeEventData.InactivityCustomer -> handleInactivityCustomer()
            is RealtimeEventData.AgentJoined -> handleAgentAdded(event.agent)
            is RealtimeEventData.EndChat -> handleEndChat(event)
            is RealtimeEventData.AgentLeft -> handleAgentLeftChat()
            is RealtimeEventData.AgentTyping -> handleAgentTyping(event.isNote)
            is RealtimeEventData.AgentTypingStopped -> handleAgentTypingStopped(event.isNote)
            else -> Timber.w("Ignoring unsupported realtime Event $event")
        }
    }

    private fun handleMessageUpdated(eventId: String) {
        scope.launch {
            messageUpdatedUseCase(eventId)
        }
    }

    private fun handleAgentAdded(user: UserApi) {
        scope.launch {
            Timber.d("Agent added $user")
            // The agent is stored and the connected line item is received before startChat runs,
            // all in one coroutine.
            chatRepository.saveAgent(user)
            saveLineItemUseCase.receiveMessage(
                stringResolver.getChatConnectedMessage(
                    user.displayName ?: agentName
                )
            )
            chatState.startChat(user)
        }
    }

    private fun handleAgentLeftChat() {
        scope.launch {
            val user = chatRepository.loadCurrentChatUser()
            Timber.i("Agent left $user")
            // When there is no current chat user or it has no displayName, the help bot receives
            // an empty name.
            helpBot.sendNamedMessage(user?.displayName.orEmpty())
            chatState.awaitAgent()
        }
    }

    /**
     * This runs synchronously rather than on the scope, so its exceptions reach the caller instead
     * of RealtimeExceptionHandler. End events whose chatId is not active are ignored.
     */
    private fun handleEndChat(chat: RealtimeEventData.EndChat) {
        if (chatDatastore.isChatIdActive(chat.chatId)) {
            // A chat that ends before any agent joined is reported as stale
            val reason = if (chatState.isStarted().not()) {
                ChatState.EndReason.STALE_UNASSIGNED
            } else {
                chat.reason
            }

            saveLineItemUseCase.receiveMessage(
                stringResolver.getChatEndedMessage("")
            )
            chatState.endChat(reason)
        }
    }

    private fun handleAgentTyping(isNote: Boolean) {
        // Typing events that are notes leave the indicator unchanged; only non-note typing turns
        // it on.
        if (isNote.not()) {
            scope.launch {
                agentTypingUseCase(true)
            }
        }
    }

    private fun handleAgentTypingStopped(isNote: Boolean) {
        // Mirrors handleAgentTyping: non-note events switch the indicator off, and note events are
        // ignored.
        if (isNote.not()) {
            scope.launch {
                agentTypingUseCase(false)
            }
        }
    }

    /**
     * The event carries only an id, which is passed on to messageAddedUseCase.
     */
    private fun handleMessageAdded(eventId: String) {
        scope.launch {
            messageAddedUseCase(eventId)
        }
    }

    private fun handleInactivityCustomer() {
        // Customer inactivity only prompts a help bot suggestion and does not change ChatState.
        scope.launch {
            helpBot.sendSuggestionMessage()
        }
    }

    /**
     * Registered under the CoroutineExceptionHandler key, so the scope sends uncaught failures
     * from launched jobs here. They are logged and not rethrown.
     */
    class RealtimeExceptionHandler :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(exception,  " RealtimeEventHandler CoroutineExceptionHandler Caught ${exception.message}")
        }
    }
}
