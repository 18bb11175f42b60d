/*
 * ChatReducer turns chat screen actions into background work on chat use cases and repositories,
 * and turns chat session callbacks and database event updates into posted view states and one-off
 * UI events. handleAction routes each action to a private method, and most of those launch on a
 * GlobalScope that carries a shared exception handler, switching to ioContext for the actual work.
 * Listener callbacks, the events observer and those coroutines all write the mutable fields, and
 * updateState reads them to build a ConversationState chosen from chatState's predicates. Events
 * reach the screen only after a LifecycleStart action registers the observer. Initialize applies
 * the cached chat state before the freshly loaded one.
 */
package com.melvinia.beacon.internal.chat.domain.chat

import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.data.store.ViewAction
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.data.store.ViewStateHolder
import com.melvinia.beacon.chat.data.ChatEventRepository
import com.melvinia.beacon.chat.events.ChatErrorHandler
import com.melvinia.beacon.chat.events.ChatState
import com.melvinia.beacon.chat.events.HelpBotMessenger
import com.melvinia.beacon.realtime.channel.PusherService
import com.melvinia.beacon.chat.state.ChatEvent
import com.melvinia.beacon.chat.state.ChatAction
import com.melvinia.beacon.chat.state.ChatState as ChatStateData
import com.melvinia.beacon.chat.state.ConversationState
import com.melvinia.beacon.action.model.AttachmentErrorEvent
import com.melvinia.beacon.action.model.AttachmentFile
import com.melvinia.beacon.action.model.SendMessageEvent
import com.melvinia.beacon.internal.chat.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.chat.domain.chat.usecases.ChatDataCleaner
import com.melvinia.beacon.internal.chat.domain.chat.usecases.CreateChatUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.InitChatUiFromCacheUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.InitChatUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.PusherChatSync
import com.melvinia.beacon.internal.chat.domain.chat.usecases.SendAttachmentUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.SendChatMessageUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.TypingIndicatorUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.UserEndsChatUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.ValidateEmailFromChatMessageUseCase
import com.melvinia.beacon.internal.chat.model.AuthorUi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatItemUi
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.internal.chat.model.UserApi
import com.melvinia.beacon.internal.chat.model.convertToChatEventUis
import com.melvinia.beacon.internal.ui.common.AttachmentHelper
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * postState and sendEvent come from ViewStateHolder. uiContext and ioContext default to Main and
 * IO, and callers can pass other contexts.
 */
internal class ChatReducer(
    private val chatState: ChatState,
    private val beaconDatastore: BeaconDatastore,
    private val helpBot: HelpBotMessenger,
    private val chatEventRepository: ChatEventRepository,
    private val mapper: Mapper,
    private val pusherService: PusherService,
    private val createChatUseCase: CreateChatUseCase,
    private val initChatUseCase: InitChatUseCase,
    private val initChatUiFromCacheUseCase: InitChatUiFromCacheUseCase,
    private val sendChatMessageUseCase: SendChatMessageUseCase,
    private val sendAttachmentUseCase: SendAttachmentUseCase,
    private val removeChatDataUseCase: ChatDataCleaner,
    private val endsChatUseCase: UserEndsChatUseCase,
    private val customerTypingUseCase: PusherChatSync,
    private val helpBotTypingUseCase: TypingIndicatorUseCase,
    private val validateEmailFromChatMessageUseCase: ValidateEmailFromChatMessageUseCase,
    private val chatErrorHandler: ChatErrorHandler,
    private val attachmentHelper: AttachmentHelper,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : ViewStateHolder() {

    /**
     * Any coroutine launched on scope that throws without its own catch ends up here, and its
     * exception is posted as ViewState.ErrorState.
     */
    private val exceptionHandler = ChatExceptionHandler()

    /**
     * These coroutines are not tied to any lifecycle, and nothing in this class cancels them, so
     * launched work keeps running after the screen goes away.
     */
    private val scope = GlobalScope + exceptionHandler

    private var attachmentsEnabled = false
    /**
     * This is true from the start of createChat until its coroutine finishes, or until onCreated
     * or onIdle resets it. While it is set, handleMessage sends new text as a message instead of
     * starting a second chat.
     */
    private var creatingChat = false
    /**
     * This list is replaced wholesale each time the observer fires. It stays empty until
     * LifecycleStart has registered the observer.
     */
    private var events: List<ChatItemUi> = listOf()
    /**
     * This holds a placeholder agent until onStarted or a Started state supplies the real one.
     */
    private var assignedAgent: AuthorUi = AuthorUi.emptyAgent()
    private var agents = listOf<BeaconAgent>()

    /**
     * A null list is treated as empty. After mapping, updateState re-posts the current
     * conversation state with the new events.
     */
    private val eventsObserver = Observer<List<ChatEventDao.EventFull>> { it ->
        events = convertToChatEventUis(it.orEmpty(), mapper)
        updateState()
    }

    init {
        // Existing listeners on chatState are cleared before this reducer's listener is added.
        chatState.clearListeners()
        chatState.addListener(
            object : ChatState.ChatSessionListener {
                // Pusher is disconnected first. Finished is then posted directly, carrying the
                // transcript setting, instead of going through updateState. Local chat data is
                // cleared last.
                override fun onEnded(reason: ChatState.EndReason) {
                    disconnectPusher()
                    postState(
                        ConversationState.Finished(
                            reason,
                            beaconDatastore.messagingSettings()
                                .emailTranscriptEnabled
                        )
                    )

                    removeChatData()
                }

                override fun onReset() {
                    removeChatData()
                }

                // The mapped agent is kept for later Started states. The attachment flag is read
                // from the beacon config at the moment the chat starts.
                override fun onStarted(agent: UserApi) {
                    assignedAgent = mapper.mapToUi(agent)
                    sendEvent(ChatEvent.AgentAssigned(assignedAgent))
                    attachmentsEnabled = beaconDatastore.beaconConfig().allowAttachments
                    updateState()
                }

                override fun onCreated() {
                    creatingChat = false
                    helpBot.sendHelpMessage()
                    updateState()
                }

                override fun onMissingEmail() {
                    helpBot.sendPromptMessage()
                }

                // The intro message is sent before the Pusher connection is opened.
                override fun onAwaitingAgent() {
                    helpBot.sendIntroMessage()
                    pusherService.connect()
                }

                override fun onIdle() {
                    creatingChat = false
                    updateState()
                }
            }
        )
    }

    /**
     * previousState is not used. Because this when is a statement, any action not listed is
     * silently ignored.
     */
    override fun handleAction(action: ViewAction, previousState: ViewState) {
        when (action) {
            is ChatAction.Initialize -> initChat()
            is ChatAction.SendMessage -> handleMessage(action.message)
            is ChatAction.AttachmentButtonClicked -> openAttachmentPicker()
            is ChatAction.SendSelectedAttachment -> handleSelectedAttachment(action.fileUri)
            is ChatAction.SaveEmail -> handleNewEmail(action.email)
            is ChatAction.EndChat -> handleEndChat()
            is ChatAction.LifecycleStart -> observeChatEvents(action.lifecycleOwner)
            is ChatAction.EndChatDialogAlternative -> disconnectPusher()
            is ChatAction.ResendFailedAttachment -> resendFailedAttachment(action.id)
            is ChatAction.ResendFailedMessage -> resendFailedMessage(action.id)
            is ChatAction.TypingStarted -> userIsTyping()
            is ChatAction.TypingStopped -> userStoppedTyping()
            is ChatAction.Close -> sendBeaconClosedEvent()
        }
    }

    /**
     * LiveData delivers updates only while the owner is at least started, and it removes the
     * observer when the owner is destroyed.
     */
    private fun observeChatEvents(owner: LifecycleOwner): Unit =
        chatEventRepository.observeEvents().observe(owner, eventsObserver)

    /**
     * The first true predicate wins, checked in this order: started, created, missing email,
     * initial, finished. For example, if both isStarted and isCreated are true, Started is posted.
     * If no predicate is true, nothing is posted.
     */
    fun updateState() {
        if (chatState.isStarted()) {
            postState(ConversationState.Started(events, ChatStateData.Started(attachmentsEnabled, assignedAgent)))
        } else if (chatState.isCreated()) {
            postState(ConversationState.Created(events, ChatStateData.Initial(agents)))
        } else if (chatState.isMissingEmail()) {
            postState(ConversationState.MissingEmail(events, ChatStateData.Initial(agents)))
        } else if (chatState.isInitial()) {
            postState(ConversationState.Initial(events, ChatStateData.Initial(agents)))
        } else if (chatState.isFinished()) {
            postState(
                ConversationState.Finished(
                    chatState.endReason,
                    beaconDatastore.messagingSettings()
                        .emailTranscriptEnabled
                )
            )
        }
    }

    /**
     * Initial replaces the agent list and Started copies the attachment flag and the agent; both
     * then re-post through updateState. Finished posts directly and returns. Any other subtype is
     * ignored without re-posting.
     */
    private fun applyChatState(state: ChatStateData) {
        when (state) {
            is ChatStateData.Initial -> {
                agents = state.agents
            }
            is ChatStateData.Started -> {
                this.attachmentsEnabled = state.attachmentsEnabled
                this.assignedAgent = state.assignedAgent
            }
            is ChatStateData.Finished -> {
                postState(
                    ConversationState.Finished(
                        state.reason,
                        beaconDatastore.messagingSettings()
                            .emailTranscriptEnabled
                    )
                )
                return
            }
            else -> return
        }
        updateState()
    }

    /**
     * Validation and the local copy run on IO. An AttachmentError becomes an AttachmentErrorEvent,
     * and any other exception goes to the exception handler.
     */
    private fun handleSelectedAttachment(uri: Uri) {
        scope.launch(ioContext) {
            try {
                handleAddedAttachment(attachmentHelper.validateAndMakeLocalCopyOfAttachment(uri))
            } catch (e: AttachmentError) {
                sendEvent(AttachmentErrorEvent(e))
            }
        }
    }

    private fun handleAddedAttachment(attachment: AttachmentFile) {
        // DisableSend is sent before the upload starts, and EnableSend only after sendAttachmentUseCase
        // returns. If the upload throws, EnableSend is not sent.
        sendEvent(ChatEvent.DisableSend)
        // If this upload throws, the exception handler posts ErrorState.
        scope.launch(ioContext) {
            sendAttachmentUseCase(attachment.toUri(), attachment.documentFileCompat)
            sendEvent(ChatEvent.EnableSend)
        }
    }

    private fun createChat(message: String) {
        // The flag is set synchronously, before launch, so a handleMessage call made right after
        // already sees it.
        creatingChat = true

        scope.launch(uiContext) {
            withContext(ioContext) {
                try {
                    // The subject is sent before the chat is created. An empty string, as passed
                    // by handleNewEmail, skips it.
                    createSubjectMessageIfNotEmpty(message)

                    tryToCreateChat()
                    updateState()
                } catch (error: Throwable) {
                    // Any failure in sending the subject or creating the chat is mapped to a state
                    // by chatErrorHandler, and the typing indicator is turned off. tryToCreateChat
                    // does not turn it off when it throws.
                    chatErrorHandler.handleError(error) {
                        postState(it)
                    }
                    helpBotTypingUseCase.updateTypingIndicator(false)
                }

                // This runs after both the success and the failure path.
                creatingChat = false
            }
        }
        // ClearInput is sent immediately and does not wait for chat creation.
        sendEvent(ChatEvent.ClearInput)
    }

    /**
     * When the use case reports a new email, a chat is created with no subject. Otherwise the
     * input message is shown again.
     */
    private fun handleNewEmail(email: String) {
        scope.launch(ioContext) {
            val newEmailPresent = validateEmailFromChatMessageUseCase(email)
            if (newEmailPresent) {
                createChat("")
            } else {
                sendEvent(ChatEvent.ShowInputMessage)
            }
        }
    }

    private fun isChatCreated() = chatState.isCreated()

    private fun handleMessage(message: String) {
        // Text typed while creation is still in flight counts as a message, so only the first
        // message before a chat exists starts one.
        if (isChatCreated() || creatingChat) {
            sendMessage(message)
        } else {
            createChat(message)
        }
    }

    private fun resendFailedAttachment(id: String) {
        scope.launch(ioContext) {
            try {
                chatEventRepository.retryUpload(id)
                sendEvent(ChatEvent.EnableSend)
            } catch (e: Throwable) {
                // The error is only logged, and EnableSend is still sent, so input is never left
                // disabled here.
                Timber.e(e, "resend of event with $id, failed: ${e.message}")
                sendEvent(ChatEvent.EnableSend)
            }
        }

        // DisableSend is sent right after launch, before the retry runs. The coroutine sends EnableSend on
        // both the success path and the failure path.
        sendEvent(ChatEvent.DisableSend)
    }

    private fun handleEndChat() {
        // The typing indicator is turned on and this method never turns it off. The dialog
        // dismissal is sent at once, before endsChatUseCase runs.
        scope.launch(uiContext) {
            withContext(ioContext) {
                helpBotTypingUseCase.updateTypingIndicator(true)
                endsChatUseCase()
            }
        }
        sendEvent(ChatEvent.DismissEndChatDialog)
    }

    /**
     * Unlike resendFailedAttachment, this sends no DisableSend or EnableSend events, and failures
     * are only logged.
     */
    private fun resendFailedMessage(id: String) {
        scope.launch(ioContext) {
            try {
                chatEventRepository.retryUpload(id)
            } catch (e: Throwable) {
                Timber.e(e, "resend of event with $id, failed: ${e.message}")
            }
        }
    }

    private fun openAttachmentPicker() {
        sendEvent(SendMessageEvent.INSTANCE)
    }

    /**
     * Input is cleared right away. If sendChatMessageUseCase throws, the exception handler posts
     * ErrorState.
     */
    private fun sendMessage(message: String) {
        scope.launch(uiContext) {
            withContext(ioContext) {
                sendChatMessageUseCase(message)
            }
        }
        sendEvent(ChatEvent.ClearInput)
    }

    /**
     * The cached state is applied first so the screen can show it, and then the freshly loaded
     * state overrides it. If either use case throws, the typing indicator stays on and ErrorState
     * is posted.
     */
    private fun initChat() {
        scope.launch(uiContext) {
            withContext(ioContext) {
                helpBotTypingUseCase.updateTypingIndicator(true)

                val cachedState = initChatUiFromCacheUseCase()
                applyChatState(cachedState)

                val state = initChatUseCase()
                applyChatState(state)

                helpBotTypingUseCase.updateTypingIndicator(false)
            }
        }
    }

    /**
     * Clearing runs on IO. This call does not wait for it to finish.
     */
    private fun removeChatData() {
        scope.launch(uiContext) {
            withContext(ioContext) {
                removeChatDataUseCase.clearChatData()
            }
        }
    }

    private fun disconnectPusher() {
        pusherService.disconnect()
    }

    /**
     * userIsTyping and userStoppedTyping both call syncChat, with true and false respectively.
     * Each call launches independently, so quick start and stop actions are not ordered against
     * each other.
     */
    private fun userIsTyping() {
        scope.launch(uiContext) {
            withContext(ioContext) {
                customerTypingUseCase.syncChat(true)
            }
        }
    }

    private fun userStoppedTyping() {
        scope.launch(uiContext) {
            withContext(ioContext) {
                customerTypingUseCase.syncChat(false)
            }
        }
    }

    private fun sendBeaconClosedEvent() {
        scope.launch(uiContext) {
            withContext(ioContext) {
                // The closed event is sent only when chatState reports the chat as created. In any
                // other state this does nothing.
                if (!chatState.isCreated()) {
                    return@withContext
                }
                try {
                    chatEventRepository.syncEvents()
                } catch (e: Throwable) {
                    // Errors while sending are logged and otherwise ignored, so closing never
                    // posts an error state.
                    Timber.d("Ignoring error sending beacon close event : ${e.message}")
                }
            }
        }
    }

    private suspend fun createSubjectMessageIfNotEmpty(subject: String) {
        if (subject.isNotEmpty()) {
            sendChatMessageUseCase(subject, ChatEventStatus.subject)
        }
    }

    /**
     * The typing indicator is turned off here only when createChatUseCase returns normally.
     */
    private suspend fun tryToCreateChat() {
        helpBotTypingUseCase.updateTypingIndicator(true)
        createChatUseCase()
        helpBotTypingUseCase.updateTypingIndicator(false)
    }

    /**
     * Being an inner class lets it call postState. Keying the element with
     * CoroutineExceptionHandler makes it the exception handler that scope's coroutines use.
     */
    private inner class ChatExceptionHandler :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(exception, "ChatReducer CoroutineExceptionHandler Caught $exception")
            postState(ViewState.ErrorState(exception))
        }
    }
}
