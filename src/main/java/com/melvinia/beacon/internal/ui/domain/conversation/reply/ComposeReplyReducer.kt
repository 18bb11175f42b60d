/*
 * Turns reply-form actions into posted view states and one-off events for answering a
 * conversation. handleAction routes each action to a private handler, and the handlers read and
 * replace the shared in-memory form, recompute its validity and post the new form. LoadForm has to
 * come first, because the attachment, body and delete handlers read the lateinit form and throw if
 * it has not been set. Attachment copies and sending run in GlobalScope launches whose exception
 * handler logs failures and posts an error state, and the isSending flag decides whether closing
 * the screen saves a draft.
 */
package com.melvinia.beacon.internal.ui.domain.conversation.reply

import android.net.Uri
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.data.repository.DraftStore
import com.melvinia.beacon.action.model.AttachmentAction
import com.melvinia.beacon.action.model.AttachmentErrorEvent
import com.melvinia.beacon.action.model.AttachmentFile
import com.melvinia.beacon.action.model.AttachmentState
import com.melvinia.beacon.action.model.AttachmentsViewState
import com.melvinia.beacon.action.model.CloseReplyScreenEvent
import com.melvinia.beacon.action.model.ContactFormEvent
import com.melvinia.beacon.action.model.ContactFormEvent.FormState
import com.melvinia.beacon.action.model.ReplyFormAction
import com.melvinia.beacon.action.model.NavigateBackEvent
import com.melvinia.beacon.data.store.ViewAction
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.data.store.ViewStateHolder
import com.melvinia.beacon.internal.ui.common.AttachmentHelper
import com.melvinia.beacon.internal.ui.model.AttachmentError
import timber.log.Timber
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

/**
 * uiContext and ioContext default to the main and IO dispatchers; passing other contexts changes
 * where launched work and the blocking copy and send calls run.
 */
internal class ComposeReplyReducer(
    private val sendReplyUseCase: SendReplyUseCase,
    private val datastore: BeaconDatastore,
    private val draftsProvider: DraftStore,
    private val attachmentHelper: AttachmentHelper,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO,
) : ViewStateHolder() {

    /**
     * An inner class, so it can call the outer postState. Any exception not caught inside a
     * launched coroutine, such as a failing send or a copy error other than AttachmentError, is
     * logged and shown as an ErrorState.
     */
    private inner class ErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(
                exception,
                "BeaconComposeReplyReducer CoroutineExceptionHandler Caught $exception"
            )
            postState(ViewState.ErrorState(exception))
        }
    }

    // Store the reply form data class to allow for partial updates
    private lateinit var form: FormState
    // Draft loaded for the conversation when the form is first shown
    private lateinit var originalDraft: String
    /**
     * Becomes true when a send starts and false once the use case returns; onDraftUpdated reads
     * it.
     */
    private var isSending: Boolean = false

    // Empty text used for a fresh message and to clear the existing draft
    private val emptyMessage = ""

    private val exceptionHandler: CoroutineExceptionHandler = ErrorHandler()

    /**
     * GlobalScope is not tied to the screen's lifetime, so launched copies and sends keep running
     * after the screen closes, with only exceptionHandler to catch their failures.
     */
    private val scope = GlobalScope + exceptionHandler

    private fun attachmentSelected(uri: Uri) {
        // This is only a first check, because the copy finishes later. With two attachments added
        // and two selections pending, both selections pass here; the first adds the third
        // attachment, and the second is turned away in addAttachment, which posts Idle.
        if (hasMaxAttachments()) {
            postState(AttachmentsViewState.Idle)
            return
        }

        // The copy is made on the IO context and added to the form on the UI context, so
        // selections that finish together update the form one after another.
        scope.launch(uiContext) {
            try {
                val file = withContext(ioContext) { attachmentHelper.validateAndMakeLocalCopyOfAttachment(uri) }
                addAttachment(file)
            } catch (cause: AttachmentError) {
                // Only AttachmentError becomes an event; any other throwable reaches ErrorHandler.
                sendEvent(AttachmentErrorEvent(cause))
            }
        }
    }

    private fun addAttachment(file: AttachmentFile) {
        val newState = if (hasMaxAttachments()) {
            AttachmentsViewState.Idle
        } else {
            val state = form
            val updatedMap = state.attachments.toMutableMap().apply {
                // Entries are keyed by file name with extension, so a file with an existing name
                // replaces that entry instead of adding another, and re-adding a deleted name
                // overwrites its Deleted entry.
                this[file.nameWithExtension] =
                    AttachmentsViewState.AddedAttachment(
                        AttachmentState.Added(file)
                    )
            }

            // The map now holds at least the entry just added, so this always yields true.
            val isFormValid = hasBodyOrAddedAttachments(state.message, updatedMap)
            val updatedForm = state.copy(
                attachments = updatedMap,
                formValid = isFormValid
            )
            this.form = updatedForm

            updatedForm
        }

        postState(newState)
    }

    private fun deleteAttachment(action: AttachmentAction.DeleteAttachment) {
        val state = form
        val updatedAttachmentsMap = state.attachments.toMutableMap().apply {
            // The name stays in the map with a Deleted entry rather than being removed, and the
            // count and validity checks both skip such entries.
            this[action.fileName] =
                AttachmentsViewState.DeletedAttachment(
                    AttachmentState.Deleted(action.fileName)
                )
        }

        // Validity is recomputed from the text shown (the draft until the first edit), so deleting
        // the only attachment of an empty reply invalidates it.
        val isFormValid = hasBodyOrAddedAttachments(state.message.ifEmpty { state.draft }, updatedAttachmentsMap)
        val updatedForm = state.copy(
            attachments = updatedAttachmentsMap,
            formValid = isFormValid
        )

        this.form = updatedForm
        postState(updatedForm)
    }

    private fun loadDraft(conversationId: String) {
        // A later LoadForm reposts the cached form without reading the draft again, even when its
        // conversationId differs.
        if (::form.isInitialized) {
            postState(form)
            return
        }

        val formStructure = datastore.getContactForm()
        originalDraft = draftsProvider.getDraft(conversationId)

        val attachments = mapOf<String, AttachmentsViewState>()
        // A fresh form starts valid only when a stored draft exists; the message itself starts
        // empty.
        val hasDraft = originalDraft.isNotEmpty()

        val state = FormState(
            formOptions = formStructure,
            message = emptyMessage,
            attachments = attachments,
            formValid = hasDraft,
            draft = originalDraft
        )

        form = state
        postState(state)
    }

    private fun onDraftUpdated(conversationId: String, draft: String) {
        // While a send is running, closing the screen saves no draft and reposts Submitting
        // instead.
        if (isSending) {
            postState(ContactFormEvent.Submitting)
        } else {
            saveDraft(conversationId, draft)
        }
    }

    private fun sendReply(conversationId: String, message: String, attachments: List<AttachmentFile>) {
        // A reply with blank text and no attachments, for example "  " with an empty list,
        // navigates back without calling the use case.
        if (!hasBodyOrAttachments(message, attachments)) {
            sendEvent(NavigateBackEvent.INSTANCE)
            return
        }

        scope.launch(uiContext) {
            setSending(true)
            postState(ContactFormEvent.Submitting)
            // The use case and both steps after it run on the IO context, so the result is posted
            // from there rather than from uiContext.
            withContext(ioContext) {
                val result = sendReplyUseCase(conversationId, message, attachments)
                setSending(false)
                postState(result)
            }
        }
    }

    /**
     * Any attachment in the list is enough; text only matters when the list is empty.
     */
    private fun hasBodyOrAttachments(body: String, attachments: List<AttachmentFile>): Boolean =
        if (attachments.isEmpty()) body.isNotBlank() else true

    /**
     * Any added attachment makes this true; without one (deleted entries don't count) it falls
     * back to the message text.
     */
    private fun hasBodyOrAddedAttachments(message: String, attachments: Map<String, AttachmentsViewState>): Boolean =
        if (attachments.values.none { it is AttachmentsViewState.AddedAttachment }) message.isNotBlank() else true

    private fun onBodyChanged(message: String) {
        val state = form
        val isFormValid = hasBodyOrAddedAttachments(message, state.attachments)
        val updatedForm = state.copy(
            message = message,
            formValid = isFormValid,
            draft = emptyMessage
        )
        form = updatedForm
        postState(updatedForm)
    }

    private fun saveDraft(conversationId: String, draft: String) {
        draftsProvider.saveDraft(conversationId, draft)
        // A blank draft such as "   " is still saved, but the event reports that there is no
        // draft.
        val hasDraft = draft.isNotBlank()
        sendEvent(CloseReplyScreenEvent(hasDraft))
    }

    private fun hasMaxAttachments(): Boolean {
        val attachmentsMap = form.attachments
        val addedAttachmentsCount =
            attachmentsMap.values.count { it is AttachmentsViewState.AddedAttachment }

        // The limit is exactly three added attachments; deleted entries don't count, so deleting
        // one frees a slot.
        return addedAttachmentsCount == 3
    }

    /**
     * Handle the action, can be from user interaction,
     * or from a response from an API call
     *
     * Actions not handled here post the empty state
     */
    override fun handleAction(action: ViewAction, previousState: ViewState) {
        when (action) {
            is ReplyFormAction.AttachmentSelected -> attachmentSelected(action.fileUri)
            is AttachmentAction.DeleteAttachment -> deleteAttachment(action)
            is ReplyFormAction.LoadForm -> loadDraft(action.conversationId)
            is ReplyFormAction.ValidateForm -> onBodyChanged(action.message)
            is ReplyFormAction.CloseScreen -> onDraftUpdated(
                action.conversationId,
                action.draft
            )
            is ReplyFormAction.SendReply -> sendReply(
                action.conversationId, action.message, action.attachments
            )
            else -> postState(ViewState.Empty)
        }
    }

    /**
     * sendReply sets this to true before posting Submitting and back to false after the use case
     * returns.
     */
    fun setSending(isSending: Boolean) {
        this.isSending = isSending
    }
}
