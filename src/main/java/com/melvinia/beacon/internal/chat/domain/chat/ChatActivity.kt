/*
 * Runs the chat screen. It turns ViewModel states into whole layouts, turns ViewModel effects into
 * one-off UI changes, and turns user input into ChatAction dispatches. onCreate must build the
 * header, history list and end-chat dialog before any state arrives, because the render methods
 * use them. renderState picks the history, email-prompt, active, error or ended layout and sets
 * the chatActive and messageErrorShown flags. handleBackNavigation reads those flags to choose
 * between the bottom dialog and leaving the screen.
 */
package com.melvinia.beacon.internal.chat.domain.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.chat.common.widget.ChatComposerBottomBar
import com.melvinia.beacon.internal.chat.common.widget.EndChatView
import com.melvinia.beacon.chat.events.ChatState.EndReason
import com.melvinia.beacon.internal.chat.domain.chat.attachment.ChatItemAdapter
import com.melvinia.beacon.internal.chat.model.AuthorUi
import com.melvinia.beacon.internal.chat.inject.modules.CHAT_SCREEN
import com.melvinia.beacon.internal.chat.model.ChatItemUi
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.chat.state.ChatAction
import com.melvinia.beacon.chat.state.ChatEvent
import com.melvinia.beacon.chat.state.ConversationState
import com.melvinia.beacon.data.store.BaseViewModel
import com.melvinia.beacon.data.store.ViewEffect
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.action.model.SendMessageEvent
import com.melvinia.beacon.action.model.AttachmentErrorEvent
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.extensions.extension
import com.melvinia.beacon.internal.ui.extensions.getDataUri
import com.melvinia.beacon.internal.ui.extensions.handleUpFromSecondary
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.openFileFromUri
import com.melvinia.beacon.internal.ui.extensions.openFileSelector
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.FileTooLarge
import com.melvinia.beacon.internal.ui.model.IOError
import com.melvinia.beacon.internal.ui.model.InvalidExtension
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

/**
 * Implements EndChatBottomDialogFragment.Listener so that the bottom dialog's minimise and end
 * choices come back through onMinimizeChat and onEndChat.
 */
internal class ChatActivity : BeaconBaseActivity(), EndChatBottomDialogFragment.Listener {

    /**
     * Koin resolves this ViewModel with the CHAT_SCREEN qualifier and keeps the same instance
     * across configuration changes, which is why onCreate and onDestroy check for recreation.
     */
    override val viewModel: BaseViewModel by viewModel(named(CHAT_SCREEN))

    private lateinit var chatHeaderHelper: ChatHeader
    private lateinit var chatAdapter: ChatItemAdapter
    private lateinit var endChatBottomDialogFragment: EndChatBottomDialogFragment
    /**
     * True only after the Created and Started states. Initial, MissingEmail and Finished set it
     * false. It decides whether back opens the end-chat dialog and whether keyboard attachments
     * are sent.
     */
    private var chatActive = false
    /**
     * Only showErrorState sets this, and nothing here resets it. Once an error has shown, back
     * always leaves the screen directly.
     */
    private var messageErrorShown = false

    override fun initViews() {
    }

    /**
     * Looks views up by id, so it must run after setContentView.
     */
    private fun initChatViews() {
        chatHeaderHelper = ChatHeader(this, stringResolver(), colours)
        chatHeaderHelper.bind({ handleBackNavigation() }, this)
        applyStatusBarColor()

        // A failed message is resent by its item id and a failed upload by media.eventId. Opening
        // an attachment, and errors while opening it, are handled in this activity.
        chatAdapter = ChatItemAdapter(
            messageFailToDeliverCallback = { viewModel.dispatch(ChatAction.ResendFailedMessage(it.id)) },
            attachmentFinishedLoading = {},
            openAttachment = this::openFileFromUri,
            onErrorOpeningAttachment = this::onAttachmentFailedToOpen,
            attachmentUploadFailsListener = this::onAttachmentRetry
        )
        // A vertical, non-reversed layout puts the newest item at the last index, which is where
        // adapterObserver scrolls.
        findViewById<RecyclerView>(R.id.chatHistoryRecycler).layoutManager =
            LinearLayoutManager(baseContext, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.chatHistoryRecycler).adapter = chatAdapter

        chatAdapter.registerAdapterDataObserver(adapterObserver)

        // One dialog instance is reused; showEndChatDialog and dismissEndChatDialog check its
        // isAdded state before acting.
        endChatBottomDialogFragment = EndChatBottomDialogFragment.newInstance()
    }

    /**
     * Hardware back and the header's back button share one path.
     */
    override fun onBackPressed() = handleBackNavigation()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_chat)
        setupToolbar(toolbar)
        initChatViews()

        // A null bundle means a fresh launch. Initialize is sent once per launch, not again when
        // the activity is recreated and the ViewModel already holds the conversation.
        if (savedInstanceState == null) {
            viewModel.dispatch(ChatAction.Initialize)
        }
    }

    override fun onDestroy() {
        // Close is sent only when the activity is really going away, not when it is destroyed to
        // be recreated, as on rotation.
        if (!isChangingConfigurations) {
            viewModel.dispatch(ChatAction.Close)
        }
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Each onStart hands the activity itself to the ViewModel.
        viewModel.dispatch(ChatAction.LifecycleStart(this))
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results with request code 1009 and RESULT_OK are used. Cancelled results, other
        // codes and a null data Uri send nothing.
        if (requestCode == 1009 && resultCode == RESULT_OK) {
            data.getDataUri()?.let {
                viewModel.dispatch(ChatAction.SendSelectedAttachment(it))
            }
        }
    }

    /**
     * Effects are one-off. SendMessageEvent opens the file picker, and any effect not listed here
     * is ignored.
     */
    override fun renderEvent(effect: ViewEffect) {
        when (effect) {
            is ChatEvent.ClearInput -> clearInput()
            is ChatEvent.ShowInputMessage -> showBottomBarMessage()
            is ChatEvent.AgentAssigned -> showAuthor(effect.agent)
            is ChatEvent.DismissEndChatDialog -> dismissEndChatDialog()
            is SendMessageEvent -> openFileSelector()
            is ChatEvent.EnableSend -> findViewById<ChatComposerBottomBar>(R.id.chatBottomBar).setSendEnabled(true)
            is ChatEvent.DisableSend -> findViewById<ChatComposerBottomBar>(R.id.chatBottomBar).setSendEnabled(false)
            is AttachmentErrorEvent -> showAttachmentError(effect.error)
            else -> {
            }
        }
    }

    /**
     * Each state rebuilds a whole layout. Error and Finished hide the history and composer, while
     * the other three show them with a different composer mode.
     */
    override fun renderState(state: ViewState) {
        when (state) {
            is ViewState.ErrorState -> showErrorState(state)
            is ConversationState.Initial -> onHistoryLoaded(state)
            is ConversationState.MissingEmail -> onMissingEmail(state)
            is ConversationState.Created -> onChatUpdated(state)
            is ConversationState.Started -> showChatContent(state)
            is ConversationState.Finished -> handleEndReason(state.reason, state.emailTranscriptEnabled)
        }
    }

    // Callbacks
    override fun onMinimizeChat() {
        // Minimising tells the ViewModel and then leaves the screen without sending EndChat.
        viewModel.dispatch(ChatAction.EndChatDialogAlternative)
        navigateUp()
    }

    override fun onEndChat() {
        // After EndChat only the dialog is dismissed. The activity stays open here.
        viewModel.dispatch(ChatAction.EndChat)
        onEndChatConfirmed()
    }

    // ui level callbacks
    private fun handleBackNavigation() {
        // For example, during an active chat with no error, back opens the dialog. With history
        // only, with the email prompt, or after an error, back leaves at once.
        if (chatActive && !messageErrorShown) {
            showEndChatDialog()
        } else {
            navigateUp()
        }
    }

    private fun showEndChatDialog() {
        // Checking isAdded keeps the same fragment from being shown twice if back is pressed again
        // while the dialog is open.
        if (!endChatBottomDialogFragment.isAdded) endChatBottomDialogFragment.show(
            supportFragmentManager,
            "EndChatBottomDialogFragment"
        )
    }

    /**
     * Calls handleUpFromSecondary before finish so that navigation runs while the activity is
     * still alive.
     */
    private fun navigateUp() {
        handleUpFromSecondary()
        finish()
    }

    private fun sendKeyboardAttachment(uri: Uri) {
        // Content inserted from the keyboard is dropped while the chat is inactive.
        if (chatActive) {
            viewModel.dispatch(ChatAction.SendSelectedAttachment(uri))
        }
    }

    private fun sendMessage(
        message: String,
        isEmailInput: Boolean
    ) {
        // The composer's send action does two jobs. In email-input mode the typed text is saved as
        // the email; otherwise it is sent as a chat message.
        if (isEmailInput) {
            viewModel.dispatch(ChatAction.SaveEmail(message))
        } else {
            viewModel.dispatch(ChatAction.SendMessage(message))
        }
    }

    /**
     * The ended view's first callback closes the screen; the second opens the conversations list
     * and finishes this screen.
     */
    private fun setEndChatVisible(emailTranscriptEnabled: Boolean) = findViewById<EndChatView>(R.id.chatEndedView)
        .showEnded(emailTranscriptEnabled,
            { navigateUp() },
            { openConversations() }
        )

    private fun onEndChatConfirmed() {
        dismissEndChatDialog()
    }

    // ui helpers

    private fun showAttachmentError(error: AttachmentError) {
        // The text comes from stringResolver. An InvalidExtension without a file or extension
        // falls back to " ", and error types not listed show nothing.
        when (error) {
            is FileTooLarge -> findViewById<CoordinatorLayout>(R.id.chatSnackCoordinator).snack(
                stringResolver().chatAttachmentFileTooLarge()
            )
            is InvalidExtension -> findViewById<CoordinatorLayout>(R.id.chatSnackCoordinator).snack(
                stringResolver()
                    .chatAttachmentInvalidExtension(error.documentFileCompat?.extension() ?: " ")
            )
            is IOError -> findViewById<CoordinatorLayout>(R.id.chatSnackCoordinator).snack(
                stringResolver().chatAttachmentIOError()
            )
            else -> {
            }
        }
    }

    private fun onAttachmentFailedToOpen() {
        findViewById<CoordinatorLayout>(R.id.chatSnackCoordinator).snack(stringResolver().chatAttachmentDownloadError())
    }

    private fun onAttachmentRetry(media: ChatMediaUi) {
        viewModel.dispatch(ChatAction.ResendFailedAttachment(media.eventId))
    }

    // keeps the newest chat item in view when items are added or changed
    private val adapterObserver = object : RecyclerView.AdapterDataObserver() {
        // Runs only when there are more than one item. For example, with 5 items it smooth-scrolls
        // to position 4, and a single item causes no scroll.
        private fun scrollIfNeeded() {
            if (chatAdapter.itemCount > 1) {
                findViewById<RecyclerView>(R.id.chatHistoryRecycler).smoothScrollToPosition(
                    chatAdapter.itemCount - 1
                )
            }
        }

        override fun onItemRangeChanged(
            positionStart: Int,
            itemCount: Int
        ) {
            super.onItemRangeChanged(positionStart, itemCount)
            scrollIfNeeded()
        }

        override fun onItemRangeInserted(
            positionStart: Int,
            itemCount: Int
        ) {
            super.onItemRangeInserted(positionStart, itemCount)
            scrollIfNeeded()
        }
    }

    /**
     * Clears the error and ended views first, so a move from error or ended back to chat leaves
     * neither one showing. It then shows the list and composer and rebinds the composer.
     */
    private fun showChatViews(
        chatActive: Boolean,
        isEmailInput: Boolean = false
    ) {
        findViewById<BeaconMessageView>(R.id.chatMessageErrorView).hide()
        findViewById<EndChatView>(R.id.chatEndedView).hide()

        findViewById<RecyclerView>(R.id.chatHistoryRecycler).show()
        findViewById<ChatComposerBottomBar>(R.id.chatBottomBar).show()
        setComposerEnabled(chatActive, isEmailInput)
    }

    private fun hideChatContent() {
        findViewById<RecyclerView>(R.id.chatHistoryRecycler).hide()
        findViewById<ChatComposerBottomBar>(R.id.chatBottomBar).hide()
        findViewById<ChatComposerBottomBar>(R.id.chatBottomBar).hideKeyboard()
    }

    /**
     * Rebinds the composer on each call. The attachment button, typing changes, send and keyboard
     * attachments are all routed to the ViewModel, and send reads messageInput when it is pressed.
     */
    private fun setComposerEnabled(
        chatActive: Boolean,
        isEmailInput: Boolean
    ) = findViewById<ChatComposerBottomBar>(R.id.chatBottomBar).bind(
        chatActive,
        { viewModel.dispatch(ChatAction.AttachmentButtonClicked) },
        isEmailInput,
        { sendTypingState(it) },
        { sendMessage(findViewById<ChatComposerBottomBar>(R.id.chatBottomBar).messageInput, isEmailInput) },
        this::sendKeyboardAttachment
    )

    private fun dismissEndChatDialog() {
        // Dismisses only when the dialog is both added and visible, so a dialog that was never
        // shown is left alone.
        if (endChatBottomDialogFragment.isAdded && endChatBottomDialogFragment.isVisible) endChatBottomDialogFragment.dismiss()
    }

    private fun bindChatEndedDismiss(): Unit = findViewById<EndChatView>(R.id.chatEndedView)
        .showSadEndWithAlternate {
            finish()
        }.let {
        }

    private fun bindChatEndedFinish(): Unit = findViewById<EndChatView>(R.id.chatEndedView).apply {
        showSadEndWithDescription {
            finish()
        }
    }.let {}

    /**
     * Events go to the adapter before the views become visible, and the header's agent list is
     * updated last.
     */
    private fun showChatItems(
        events: List<ChatItemUi>,
        agents: List<BeaconAgent>,
        chatActive: Boolean = false,
        isEmailInput: Boolean = false
    ) {
        chatAdapter.submitEvents(events)
        showChatViews(chatActive, isEmailInput)
        showAgents(agents)
    }

    private fun showAgents(agents: List<BeaconAgent>) {
        chatHeaderHelper.setAgents(agents)
    }

    /**
     * Marks the error so back skips the end-chat dialog, shows the error view, and hides the list,
     * the composer and the keyboard.
     */
    private fun showErrorState(state: ViewState.ErrorState) {
        messageErrorShown = true

        findViewById<BeaconMessageView>(R.id.chatMessageErrorView).setError(state, null)

        hideChatContent()
    }

    private fun showAuthor(author: AuthorUi) {
        updateHeader(author)
        chatHeaderHelper.setAssignedAgent(author)
    }

    private fun handleEndReason(
        reason: EndReason,
        emailTranscriptEnabled: Boolean
    ) {
        // The chat is marked inactive first, so back leaves directly from the ended screen.
        chatActive = false
        hideChatContent()
        findViewById<BeaconMessageView>(R.id.chatMessageErrorView).hide()

        chatHeaderHelper.showEndedState()

        // Unassigned endings only set what the ended view's dismiss or finish action does; other
        // reasons show the ended view, with the transcript note when email transcripts are enabled.
        when (reason) {
            EndReason.STALE_UNASSIGNED -> bindChatEndedDismiss()
            EndReason.USER_END_CHAT_UNASSIGNED -> bindChatEndedFinish()
            else -> {
                setEndChatVisible(emailTranscriptEnabled)
            }
        }
    }

    /**
     * Created is an active chat. The exit button appears, and the composer is bound in message
     * mode as active.
     */
    private fun onChatUpdated(state: ConversationState.Created) {
        chatActive = true
        chatHeaderHelper.showExitButton()
        showChatItems(state.events, state.fields.agents, chatActive = true)
    }

    /**
     * Initial shows history only. There is no exit button and the composer is bound as inactive.
     */
    private fun onHistoryLoaded(state: ConversationState.Initial) {
        chatActive = false
        chatHeaderHelper.hideExitButton()
        showChatItems(state.events, state.fields.agents)
    }

    private fun onMissingEmail(state: ConversationState.MissingEmail) {
        // While the email is missing the chat stays inactive, and the composer takes the customer's
        // email (isEmailInput = true) in place of a message.
        chatActive = false
        chatHeaderHelper.hideExitButton()
        showChatItems(state.events, state.fields.agents, chatActive = false, isEmailInput = true)
    }

    /**
     * Started updates the adapter, views, header title and exit button directly rather than
     * calling showChatItems.
     */
    private fun showChatContent(state: ConversationState.Started) {
        chatActive = true
        chatAdapter.submitEvents(state.events)
        showChatViews(state.fields.attachmentsEnabled)
        updateHeader(state.fields.assignedAgent)
        chatHeaderHelper.showExitButton()
    }

    // styling

    private fun applyStatusBarColor() {
        window.statusBarColor = colours
            .statusBarColor()
    }

    private fun openConversations() {
        BeaconConversationsActivity.start(this)
        finish()
    }

    private fun updateHeader(author: AuthorUi) {
        toolbar?.run {
            // The title changes only when a toolbar exists; the header helper below is updated
            // either way.
            title = author.displayName.toString()
        }
        chatHeaderHelper.setAssignedAgent(author)
    }

    private fun showBottomBarMessage() =
        findViewById<ChatComposerBottomBar>(R.id.chatBottomBar).bindMessage(
            stringResolver().chatBottomBarMessage()
        )

    private fun clearInput() {
        findViewById<ChatComposerBottomBar>(R.id.chatBottomBar).clearInput()
    }

    /**
     * Maps the composer's typing flag to a start or stop action; true means typing started.
     */
    private fun sendTypingState(isStart: Boolean) {
        if (isStart) {
            viewModel.dispatch(ChatAction.TypingStarted)
        } else {
            viewModel.dispatch(ChatAction.TypingStopped)
        }
    }

    companion object {

        fun start(context: Context) {
            context.startActivity(
                createIntent(
                    context
                )
            )
        }

        fun createIntent(context: Context): Intent {
            val intent = Intent(context, ChatActivity::class.java)
            // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing ChatActivity in the
            // task instead of stacking another copy on top.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            return intent
        }
    }
}
