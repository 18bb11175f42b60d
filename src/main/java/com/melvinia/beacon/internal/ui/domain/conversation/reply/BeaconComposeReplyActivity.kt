/*
 * Runs the bottom-sheet screen where the user writes a reply to one conversation, with optional
 * attachments. View actions become ReplyFormAction or AttachmentAction dispatches to the view
 * model, which answers through renderState with lasting states and through renderEvent with
 * one-off effects. These switch between the form, loading and error views, or finish the activity
 * with a result code. The conversation id comes from the intent extra written by start, and every
 * dispatch that needs it rereads it from there. Validation runs through a text watcher, and the
 * watcher is detached while the code itself fills in the text.
 */
package com.melvinia.beacon.internal.ui.domain.conversation.reply

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.melvinia.beacon.action.model.AttachmentAction
import com.melvinia.beacon.action.model.AttachmentErrorEvent
import com.melvinia.beacon.action.model.AttachmentFile
import com.melvinia.beacon.action.model.AttachmentsViewState
import com.melvinia.beacon.action.model.CloseReplyScreenEvent
import com.melvinia.beacon.action.model.ContactFormEvent
import com.melvinia.beacon.action.model.ReplyFormAction
import com.melvinia.beacon.action.model.NavigateBackEvent
import com.melvinia.beacon.destination.BeaconDestination
import com.melvinia.beacon.data.store.BaseViewModel
import com.melvinia.beacon.data.store.ViewEffect
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconAttachmentsView
import com.melvinia.beacon.internal.ui.common.widget.BeaconComposerBottomBar
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.ui.extensions.afterTextChanged
import com.melvinia.beacon.internal.ui.extensions.getDataUri
import com.melvinia.beacon.internal.ui.extensions.getIntentStringExtra
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.openFileFromUri
import com.melvinia.beacon.internal.ui.extensions.openFileSelector
import com.melvinia.beacon.internal.ui.extensions.setTextAndSelect
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.extensions.toSpannableStringBuilder
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class BeaconComposeReplyActivity : BeaconBaseActivity() {

    /**
     * Koin resolves the view model with a qualifier named after the COMPOSE_REPLY destination, so
     * the module binding must use the same qualifier.
     */
    override val viewModel: BaseViewModel by viewModel(named(BeaconDestination.COMPOSE_REPLY.name))

    private val composeContainer by lazy {
        findViewById<ScrollView>(R.id.compose_reply_container)
    }
    private val message by lazy {
        findViewById<AppCompatEditText>(R.id.beacon_send_reply_message)
    }
    private val heading by lazy {
        findViewById<TextView>(R.id.beacon_send_reply_heading)
    }
    private val composerBottomBar by lazy {
        findViewById<BeaconComposerBottomBar>(R.id.beacon_send_reply_bottom_bar)
    }
    private val attachmentView by lazy {
        findViewById<BeaconAttachmentsView>(R.id.beacon_send_reply_attachments)
    }
    private val beaconLoading by lazy {
        findViewById<BeaconLoadingView>(R.id.beacon_message_loading)
    }
    private val beaconMessage by lazy {
        findViewById<BeaconMessageView>(R.id.beacon_message_error_view)
    }
    private val bottomSheet by lazy { findViewById<FrameLayout>(R.id.bottom_sheet) }
    /**
     * Holds the attachments map that was last drawn; renderAttachments compares against it so an
     * unchanged map is not drawn again.
     */
    private var attachmentStates: Map<String, AttachmentsViewState> = mapOf()
    /**
     * Assigned in addValidationWatcher during setupViews; setMessageText reads it, so no text may
     * be set before setupViews has run.
     */
    private lateinit var validationWatcher: TextWatcher

    companion object {
        /**
         * Callers read these codes through the getters below to match the result in their own
         * onActivityResult.
         */
        private var REQUEST_CODE = 99
        private var RESULT_SENT = 100
        private var RESULT_FAILED = 101
        private val EXTRA_MESSAGE_ID = "com.melvinia.beacon.ui.EXTRA_MESSAGE"

        /**
         * Starts for a result with request code REQUEST_CODE (99), passing the conversation id
         * under EXTRA_MESSAGE_ID, which getConversationId reads back.
         */
        fun start(context: Activity, conversationId: String) {
            Intent(context, BeaconComposeReplyActivity::class.java)
                .apply {
                    putExtra(EXTRA_MESSAGE_ID, conversationId)
                }
                .run { context.startActivityForResult(this, getRequestCode()) }
        }

        fun getRequestCode(): Int {
            return REQUEST_CODE
        }

        fun getResultSent(): Int {
            return RESULT_SENT
        }

        fun getResultFailed(): Int {
            return RESULT_FAILED
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_compose_reply)
        setupViews()

        // The form is loaded only on first creation; after recreation the AndroidX view model,
        // which survives configuration changes, still holds its state.
        if (savedInstanceState == null) {
            viewModel.dispatch(
                ReplyFormAction.LoadForm(getConversationId())
            )
        }
    }

    /**
     * Effects close the screen with a result code, flag the message field, or show an attachment
     * error's own message.
     */
    override fun renderEvent(event: ViewEffect) {
        when (event) {
            is CloseReplyScreenEvent -> finishWithResult(event.hasDraft)
            is NavigateBackEvent -> showError()
            is AttachmentErrorEvent -> showAttachmentError(event.error)
        }
    }

    /**
     * Editing finishes with RESULT_OK, while Idle shows the generic attachment error text rather
     * than a message carried by the state.
     */
    override fun renderState(state: ViewState) {
        when (state) {
            is ContactFormEvent.FormState -> renderContent(state)
            is ContactFormEvent.Editing -> finishWithSuccess()
            is ContactFormEvent.Submitting -> showLoading()
            is ContactFormEvent.ContactFailure -> showMessageError(state)
            is AttachmentsViewState.Idle -> showSnackbar()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1009: result of the file selector
        if (requestCode == 1009 && resultCode == Activity.RESULT_OK) {
            // If the returned intent holds no URI, nothing is dispatched.
            data.getDataUri()?.let { uri ->
                viewModel.dispatch(ReplyFormAction.AttachmentSelected(uri))
            }
        }
    }

    /**
     * Back does not finish directly: it sends the current text with CloseScreen, and the activity
     * finishes only when a CloseReplyScreenEvent comes back.
     */
    override fun onBackPressed() {
        closeScreen()
    }

    override fun initViews() {
        message.hint = stringResolver.messageHint()
        heading.text = stringResolver.replyHeading()
    }

    private fun playCloseAnimation() {
        overridePendingTransition(R.anim.hs_beacon_slide_in_down, R.anim.hs_beacon_slide_out_down)
    }

    /**
     * Loading hides the form, bottom bar and error view and also dismisses the keyboard, so the
     * loading view is the only thing shown.
     */
    private fun showLoading() {
        beaconLoading.show()
        beaconLoading.hideKeyboard()
        beaconMessage.hide()
        composeContainer.hide()
        composerBottomBar.hide()
    }

    /**
     * Restores the form and then puts an error on the message field, so the user's text stays in
     * place.
     */
    private fun showError() {
        showContent()
        message.error = stringResolver.messageError()
    }

    private fun finishWithSuccess() {
        setResult(Activity.RESULT_OK)
        finishWithAnimation()
    }

    private fun finishWithAnimation() {
        // overridePendingTransition goes right after finish so that the slide-down animations
        // apply to this exit.
        finish()
        playCloseAnimation()
    }

    /**
     * For example, hasDraft true gives RESULT_SENT (100) and false gives RESULT_FAILED (101).
     */
    private fun finishWithResult(hasDraft: Boolean) {
        setResult(if (hasDraft) RESULT_SENT else RESULT_FAILED)
        finishWithAnimation()
    }

    private fun showSnackbar() {
        attachmentView.snack(stringResolver.attachmentErrorText())
    }

    private fun showContent() {
        composeContainer.show()
        composerBottomBar.show()
        beaconMessage.hide()
        beaconLoading.hide()
    }

    /**
     * Three routes lead here: back, a tap on touch_outside, and the sheet being swiped hidden.
     */
    private fun closeScreen() {
        viewModel.dispatch(
            ReplyFormAction.CloseScreen(getConversationId(), message.text.toString())
        )
    }

    private fun showFileSelector() {
        openFileSelector()
    }

    /**
     * Every edit sends the whole text for validation; the view model's next FormState sets
     * formValid, which enables the send button.
     */
    private fun addValidationWatcher() {
        validationWatcher = message.afterTextChanged {
            viewModel.dispatch(ReplyFormAction.ValidateForm(message.text.toString()))
        }
    }

    private fun setupBottomSheet() {
        // The sheet opens expanded and can be hidden, so a swipe away ends up in closeScreen.
        BottomSheetBehavior.from(bottomSheet).apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            isHideable = true

            setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // Only the hidden state closes the screen; dragging, settling and the other
                    // states are ignored.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        closeScreen()
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            })
        }
    }

    private fun setupViews() {
        // The bottom sheet, outside-tap listener and validation watcher are set up before
        // initViews writes the hint and heading.
        setupBottomSheet()
        findViewById<View>(R.id.touch_outside).setOnClickListener {
            closeScreen()
        }
        addValidationWatcher()
        initViews()
    }

    private fun openFile(uri: Uri) {
        openFileFromUri(uri)
    }

    /**
     * The retry action sends the field's current text again, together with the attachments that
     * attachmentView currently holds.
     */
    private fun showMessageError(error: ViewState.ErrorState) {
        beaconMessage.show()
        beaconMessage.setError(error) {
            sendMessage(message.text.toString())
        }
        beaconLoading.hide()
        beaconLoading.hideKeyboard()
        composerBottomBar.hide()
    }

    private fun renderContent(
        formState: ContactFormEvent.FormState
    ) {
        // The attachment button is disabled only when exactly 3 uploads are counted: with 2 it
        // stays enabled, and with 3 it is disabled.
        composerBottomBar.render(
            showAttachment = formState.formOptions.allowAttachments,
            attachmentDisabled = formState.countUploadedAttachments() == 3,
            sendEnabled = formState.formValid,
            attachmentClick = { showFileSelector() },
            sendClick = { sendMessage(message.text.toString()) }
        )
        // Clicking an attachment opens its URI; deleting one dispatches DeleteAttachment with the
        // id string given by the attachments view.
        renderAttachments(formState,
            onAttachmentClick = {
                val uri = it.toUri()
                openFile(uri)
            },
            onDelete = { attachmentFile ->
                viewModel.dispatch(
                    AttachmentAction.DeleteAttachment(fileName = attachmentFile)
                )
            })
        // A stored draft takes precedence over the form's message text.
        showMessageText(formState.message, formState.draft)
    }

    private fun renderAttachments(
        formState: ContactFormEvent.FormState,
        onAttachmentClick: (AttachmentFile) -> Unit,
        onDelete: (attachmentId: String) -> Unit
    ) {
        // The maps are compared by equality, so an equal map skips drawing entirely. Only added
        // and deleted entries reach attachmentView, and all other states are skipped.
        if (attachmentStates != formState.attachments) {
            attachmentStates = formState.attachments

            formState.attachments.onEach { (_, state) ->
                when (state) {
                    is AttachmentsViewState.AddedAttachment -> state.attachmentState
                    is AttachmentsViewState.DeletedAttachment -> state.attachmentState
                    else -> null
                }?.let { attachmentState ->
                    attachmentView.render(
                        attachmentState = attachmentState,
                        itemClick = onAttachmentClick,
                        deleteClick = onDelete
                    )
                }
            }
        }
    }

    /**
     * Shows the attachment error's message, if it has one, as a snackbar.
     */
    private fun showAttachmentError(attachmentError: AttachmentError) {
        attachmentError.message?.let {
            attachmentView.snack(it)
        }
    }

    /**
     * The parameter shadows the message field; callers pass the field's current text.
     */
    private fun sendMessage(message: String) {
        viewModel.dispatch(
            ReplyFormAction.SendReply(
                getConversationId(),
                message,
                attachmentView.getAttachments()
            )
        )
    }

    private fun showMessageText(message: String, draft: String) {
        // For example, draft "" with message "Hi" shows "Hi", while draft "Hello" shows "Hello".
        if (draft.isEmpty()) setMessageText(message) else setMessageText(draft)
    }

    private fun setMessageText(text: String) {
        val spannable = text.toSpannableStringBuilder()
        // Text is written only into an empty field, so later FormState renders never overwrite
        // what the user typed. The watcher is detached around the write so this change dispatches
        // no ValidateForm.
        if (this.message.text.isNullOrEmpty() && this.message.text != spannable) {
            this.message.removeTextChangedListener(validationWatcher)
            this.message.setTextAndSelect(text)
            this.message.addTextChangedListener(validationWatcher)
        }
    }

    /**
     * Reads the conversation id that start put into the launching intent.
     */
    private fun getConversationId(): String = getIntentStringExtra(EXTRA_MESSAGE_ID)
}
