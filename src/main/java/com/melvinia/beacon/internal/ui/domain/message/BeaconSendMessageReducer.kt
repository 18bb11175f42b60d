/*
 * Turns contact-form actions into view states and one-off events for the message screen.
 * handleAction sends each action to a handler that reads the shared form snapshot, recomputes its
 * MissingFields and form-valid flag, replaces the snapshot with a copy and posts it. Loading the
 * form, copying attachments and sending run in GlobalScope coroutines: each starts on uiContext,
 * does its work on ioContext and comes back to post the result, and uncaught failures end in an
 * error state. An OpenForm or CloseForm action must load the form before any field, attachment or
 * send action, because those handlers read the lateinit form.
 */
package com.melvinia.beacon.internal.ui.domain.message

import android.net.Uri
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.action.model.AttachmentAction
import com.melvinia.beacon.action.model.AttachmentErrorEvent
import com.melvinia.beacon.action.model.AttachmentFile
import com.melvinia.beacon.action.model.AttachmentState
import com.melvinia.beacon.action.model.AttachmentsViewState
import com.melvinia.beacon.action.model.AuthAction
import com.melvinia.beacon.action.model.ContactFormState
import com.melvinia.beacon.action.model.FormAction
import com.melvinia.beacon.action.model.MissingFields
import com.melvinia.beacon.action.model.copy
import com.melvinia.beacon.action.model.SendMessageEvent
import com.melvinia.beacon.action.model.getAddedAttachments
import com.melvinia.beacon.data.store.ViewAction
import com.melvinia.beacon.data.store.ViewEffect
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.data.store.ViewStateHolder
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.common.AttachmentHelper
import com.melvinia.beacon.internal.ui.extensions.isValidForEmail
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.emptyCustomFieldValue
import com.melvinia.beacon.model.PreFilledForm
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
 * uiContext and ioContext default to the Main and IO dispatchers; other contexts change where
 * states are posted and where the blocking work runs.
 */
internal class BeaconSendMessageReducer(
    private val datastore: BeaconDatastore,
    private val loadMessageFormUseCase: LoadMessageFormUseCase,
    private val sendMessageUseCase: SendMessageUseCase,
    private val attachmentHelper: AttachmentHelper,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : ViewStateHolder() {

    /**
     * Current form snapshot shared by every handler. Most changes replace it with a copy and post
     * it. It is assigned only after loading succeeds, which loadForm checks with isInitialized.
     */
    private lateinit var form: ContactFormState.Form

    private inner class ReducerExceptionHandler :
        CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        /**
         * Logs the failure and turns it into ViewState.ErrorState, so a coroutine that throws
         * something not caught locally still gives the screen a state.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(exception, "BeaconSendMessageReducer CoroutineExceptionHandler Caught $exception")
            postState(ViewState.ErrorState(exception))
        }
    }
    private val exceptionHandler =
        ReducerExceptionHandler()
    // Uncaught coroutine failures are reported as an error state
    private val scope = GlobalScope + exceptionHandler

    /**
     * Routes each action by its type. OpenForm and CloseForm both go to loadForm, and any action
     * not listed posts ViewState.Empty.
     */
    override fun handleAction(
        action: ViewAction,
        previousState: ViewState
    ) {
        when (action) {
            is FormAction.AttachmentSelected -> handleSelectedAttachment(action.fileUri)
            is AttachmentAction.DeleteAttachment -> deleteAttachment(action)
            is FormAction.ResetForm -> sendEvent(SendMessageEvent.INSTANCE)
            is FormAction.SendMessage -> sendMessage(action)
            is FormAction.CancelForm -> sendEvent(ViewEffect.NoEffect)
            is FormAction.CloseForm,
            is FormAction.OpenForm -> loadForm()
            is FormAction.ValidateName -> handleNameChanged(action.name)
            is FormAction.ValidateSubject -> handleSubjectChanged(action.subject)
            is FormAction.ValidateMessage -> handleMessageChanged(action.message)
            is FormAction.ValidateEmail -> handleEmailChanged(action.email)
            is FormAction.ValidateCustomField -> handleCustomFieldChanged(
                action.field,
                action.value
            )
            is FormAction.SaveForm -> saveForm(action)
            is AuthAction.Login -> persistEmail(action.email)
            else -> postState(ViewState.Empty)
        }
    }

    /**
     * Stores the value first, then keeps the list of missing required custom fields in step with
     * it. A valid value removes the field, matched by id, if it is listed; an invalid one adds it
     * if not yet listed. When nothing changes, the branch yields null and the current
     * MissingFields are reused. Example: a required field with id 7 left blank is added and the
     * form turns invalid; typing a value later removes id 7, and the form is valid again if
     * nothing else is missing.
     */
    private fun handleCustomFieldChanged(field: BeaconCustomField, value: BeaconCustomFieldValue) {
        putCustomFieldValue(field, value)
        val isValid = isCustomFieldValid(field, value)
        val missingCustomFields = if (isValid) {
            form.missingFields.missingRequiredCustomFields.find { it.id == field.id }
                ?.let { customField ->
                    val mutableList =
                        form.missingFields.missingRequiredCustomFields.toMutableList()
                    mutableList.remove(customField)
                    form.missingFields.copy(missingRequiredCustomFields = mutableList)
                }
        } else {
            if (form.missingFields.missingRequiredCustomFields.find { it.id == field.id } == null) {
                val mutableList =
                    form.missingFields.missingRequiredCustomFields.toMutableList()
                mutableList.add(field)
                form.missingFields.copy(missingRequiredCustomFields = mutableList)
            } else null
        }

        updateFormStateFlag(
            formValid = (missingCustomFields ?: form.missingFields).hasNoMissingFields(),
            missingFields = missingCustomFields ?: form.missingFields
        )
    }

    /**
     * Optional fields always pass. A required field passes only if its value is not the empty
     * custom field value and its text is not empty.
     */
    private fun isCustomFieldValid(field: BeaconCustomField, value: BeaconCustomFieldValue) =
        (value != emptyCustomFieldValue() && value.value.isNotEmpty()) || !field.required

    private fun putCustomFieldValue(field: BeaconCustomField, value: BeaconCustomFieldValue) {
        // Writes into the form's map in place, with no new copy and no post; the caller posts
        // afterwards.
        form.customFieldValues.put(field.id, value.value)
    }

    private fun handleEmailChanged(email: String) {
        // The email counts as missing only when the datastore holds no email and the typed one is
        // not valid. Once an email is stored, this field never blocks the form.
        val isEmailMissing = !datastore.hasEmail() && !isValidForEmail(email)
        val missingEmailField = form.missingFields.copy(
            emailMissing = isEmailMissing
        )
        val isFormValid = missingEmailField.hasNoMissingFields()
        updateFormStateFlag(isFormValid, missingEmailField)
    }

    private fun handleSelectedAttachment(uri: Uri) {
        // The limit is checked on the form as it is now, before the copy starts; a full list posts
        // Idle and adds nothing.
        if (isAttachmentLimitReached()) {
            postState(AttachmentsViewState.Idle)
        } else {
            scope.launch(uiContext) {
                try {
                    // Validation and copying run on ioContext. An AttachmentError becomes an
                    // AttachmentErrorEvent, while other exceptions reach the scope's handler and
                    // end in ErrorState.
                    val file = withContext(ioContext) { attachmentHelper.validateAndMakeLocalCopyOfAttachment(uri) }
                    addAttachment(file)
                } catch (e: AttachmentError) {
                    sendEvent(AttachmentErrorEvent(e))
                }
            }
        }
    }

    private fun saveForm(action: FormAction.SaveForm) {
        // Nothing is saved while the state is ContactFormState.Idle; in any other state the typed
        // values are stored in the datastore as a PreFilledForm.
        when (state.getValue()) {
            ContactFormState.Idle -> {
            }
            else -> {
                val formFieldValues = action.formFieldValues

                // Custom field values are re-keyed from field objects to their ids, so a field
                // with id 3 holding "abc" is stored as 3 to "abc".
                val preFilledForm = PreFilledForm(
                    email = formFieldValues.email,
                    name = formFieldValues.name,
                    attachments = formFieldValues.attachments,
                    subject = formFieldValues.subject,
                    message = formFieldValues.message,
                    customFieldValues = formFieldValues.fields.entries.associate { it.key.id to it.value.value }
                )
                datastore.setPreFilledForm(preFilledForm)
            }
        }
    }

    private fun sendMessage(action: FormAction.SendMessage) {
        // Loading is posted first, and only the attachments returned by getAddedAttachments are
        // sent. Exceptions are not caught here; they go to the scope's handler.
        scope.launch(uiContext) {
            postState(ViewState.Loading)
            val result = withContext(ioContext) {
                sendMessageUseCase(action, form.attachments.getAddedAttachments())
            }
            // A validation error is not posted as a state. Instead its missing fields are written
            // into the current form and formValid is recomputed from them; any other result is
            // posted as it is.
            if (result is ContactFormState.FormValidationError) {
                updateFormState(result.missingFields)
            } else {
                postState(result)
            }
        }
    }

    private fun addAttachment(file: AttachmentFile) {
        // Entries are keyed by file name with extension, so a file with the same name replaces the
        // earlier entry instead of adding another.
        val attachments = form.attachments.toMutableMap()
        attachments[file.nameWithExtension] =
            AttachmentsViewState.AddedAttachment(AttachmentState.Added(file))

        form = form.copy(attachments = attachments)
        postState(form)
    }

    private fun deleteAttachment(action: AttachmentAction.DeleteAttachment) {
        val oldAttachments = form.attachments
        val updatedMap = oldAttachments.toMutableMap()
        // The entry is kept and marked as deleted rather than removed. It stops counting toward
        // the attachment limit, which counts only added entries.
        updatedMap[action.fileName] =
            AttachmentsViewState.DeletedAttachment(AttachmentState.Deleted(action.fileName))

        form = form.copy(attachments = updatedMap)
        postState(form)
    }

    /**
     * Derives formValid from missingFields, whereas updateFormStateFlag below takes it from the
     * caller.
     */
    private fun updateFormState(missingFields: MissingFields) {
        form = form.copy(
            missingFields = missingFields,
            formValid = missingFields.hasNoMissingFields()
        )
        postState(form)
    }

    private fun updateFormStateFlag(formValid: Boolean, missingFields: MissingFields) {
        form = form.copy(
            missingFields = missingFields,
            formValid = formValid
        )
        postState(form)
    }

    private fun persistEmail(email: String) {
        // An email that is not valid is ignored, with no state or event.
        if (isValidForEmail(email)) {
            datastore.setEmail(email)
        }
    }

    private fun loadForm() {
        // A form loaded earlier is posted again without reloading, so its attachments and
        // validation survive reopening.
        if (::form.isInitialized) postState(form)
        else {
            scope.launch(uiContext) {
                try {
                    postState(ViewState.Loading)
                    // form is assigned only on success. A failure posts SubmitFailure and leaves
                    // form uninitialized, so the next open tries loading again.
                    form = withContext(ioContext) { loadMessageFormUseCase() }
                    postState(form)
                } catch (fail: Throwable) {
                    postState(ContactFormState.SubmitFailure(fail))
                }
            }
        }
    }

    private fun handleNameChanged(name: String) {
        // Name is required only when the form options show it; a hidden name field is never marked
        // missing, whatever is typed.
        val toggleName =
            form.missingFields.copy(
                nameMissing = form.formOptions.showName && name.isBlank()
            )
        val isFormValid = toggleName.hasNoMissingFields()
        updateFormStateFlag(isFormValid, toggleName)
    }

    private fun handleSubjectChanged(subject: String) {
        // Subject follows the same rule as name, using showSubject.
        val toggleSubject =
            form.missingFields.copy(
                subjectMissing = form.formOptions.showSubject && subject.isBlank()
            )
        val isFormValid = toggleSubject.hasNoMissingFields()
        updateFormStateFlag(isFormValid, toggleSubject)
    }

    private fun handleMessageChanged(message: String) {
        // Unlike name and subject, the message is required in every form, so a blank or
        // whitespace-only message is always missing.
        val missingMessage = form.missingFields.copy(
            messageMissing = message.isBlank()
        )
        val isFormValid = missingMessage.hasNoMissingFields()
        updateFormStateFlag(isFormValid, missingMessage)
    }

    // At most three attachments can be added to a message
    private fun isAttachmentLimitReached(): Boolean {
        // At least rather than equal: files picked quickly are all checked before any of them is
        // added, so the count can pass three.
        return form.attachments.values.count { it is AttachmentsViewState.AddedAttachment } >= 3
    }
}
