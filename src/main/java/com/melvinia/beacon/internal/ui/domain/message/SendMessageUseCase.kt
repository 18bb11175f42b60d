/*
 * Checks a submitted contact form and, if it passes, sends it. invoke checks name, subject,
 * message, email and required custom fields against the stored form options. When anything is
 * missing it returns FormValidationError without side effects. Otherwise it saves the visitor's
 * contact details, uploads attachments, hands the action to CreateConversationUseCase, and clears
 * the draft only when that returns Idle. Errors thrown while sending become AttachmentSelected for
 * attachment failures and FormFailure for the rest.
 */
package com.melvinia.beacon.internal.ui.domain.message

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.action.model.AttachmentFile
import com.melvinia.beacon.action.model.ContactFormState
import com.melvinia.beacon.action.model.FormAction
import com.melvinia.beacon.action.model.FormFieldValues
import com.melvinia.beacon.action.model.MissingFields
import com.melvinia.beacon.attachment.AttachmentException
import com.melvinia.beacon.attachment.ConversationAttachmentUploadUseCase
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.common.AttachmentHelper
import com.melvinia.beacon.internal.ui.extensions.isValidForEmail
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.emptyCustomFieldValue

internal class SendMessageUseCase(
    private val datastore: BeaconDatastore,
    private val createConversation: CreateConversationUseCase,
    private val attachmentUploader: ConversationAttachmentUploadUseCase,
    private val attachmentHelper: AttachmentHelper
) {

    private fun getMissingRequiredFields(
        customFieldValues: Map<BeaconCustomField, BeaconCustomFieldValue?>
    ): ArrayList<BeaconCustomField> {
        val missingFields = arrayListOf<BeaconCustomField>()

        for (field in customFieldValues.keys) {
            val value = customFieldValues[field]

            // A value counts as empty when it equals emptyCustomFieldValue(), is null, or has
            // blank text. For example, a required field holding "  " is reported, while an
            // optional one is not.
            val hasEmptyValue = value == emptyCustomFieldValue() || value?.value.isNullOrBlank()
            if (hasEmptyValue && field.required) {
                missingFields.add(field)
            }
        }

        return missingFields
    }

    private fun validateForm(
        contactForm: BeaconContactForm,
        formValues: FormFieldValues
    ): Pair<Boolean, MissingFields> {
        val requiredFieldsMissing = getMissingRequiredFields(formValues.fields)

        val missingFields = MissingFields(
            isNameMissing = isNameMissing(contactForm, formValues),
            isSubjectMissing = isSubjectMissing(contactForm, formValues),
            isMessageMissing = isMessageMissing(formValues),
            isEmailMissing = isEmailMissing(formValues),
            customFields = requiredFieldsMissing
        )

        // The verdict and the details are returned together, so the caller can both decide and
        // show which fields are missing.
        return missingFields.hasNoMissingFields() to missingFields
    }

    private fun isSubjectMissing(beaconForm: BeaconContactForm, formFieldValues: FormFieldValues): Boolean {
        return beaconForm.showSubject && formFieldValues.subject.isBlank()
    }

    private fun isNameMissing(beaconForm: BeaconContactForm, formFieldValues: FormFieldValues): Boolean {
        val name = formFieldValues.name
        // A stored customer name passes the check on its own. Without one, the name is missing
        // only when the form shows the name field and the typed name is blank.
        val isUserNameEmpty = datastore.customerName().isEmpty() && beaconForm.showName && name.isBlank()
        return isUserNameEmpty
    }

    private fun isMessageMissing(formFieldValues: FormFieldValues): Boolean {
        return formFieldValues.message.isBlank()
    }

    private fun isEmailMissing(formFieldValues: FormFieldValues): Boolean {
        // A stored customer email makes any typed email acceptable; otherwise the typed email must
        // pass isValidForEmail.
        return !datastore.hasCustomerEmail() && !formFieldValues.email.isValidForEmail()
    }

    private fun clearDraftState() {
        datastore.clearMessageDraft()
        attachmentHelper.clearTemporaryFiles()
    }

    private fun persistContactDetails(email: String, name: String, hasValidEmail: Boolean, hasValidName: Boolean) {
        // In both branches the name is saved whenever it is valid. The email is saved only when
        // the datastore allows storing it and the typed address is valid.
        if (datastore.canSaveVisitorEmail()) {
            if (hasValidEmail) datastore.saveVisitorEmail(email)
            if (hasValidName) datastore.saveVisitorName(name)
        } else {
            if (hasValidName) datastore.saveVisitorName(name)
        }
    }

    internal suspend fun uploadAttachments(attachments: List<AttachmentFile>): List<String> =
        attachmentUploader.uploadAttachments(attachments)

    suspend operator fun invoke(
        action: FormAction.SendMessage,
        attachments: List<AttachmentFile>
    ): ViewState {
        val form = datastore.contactForm()

        val (isValid, missingFields) = validateForm(form, action.formFieldValues)
        // Validation runs outside runCatching and before anything is saved or uploaded.
        if (!isValid) return ContactFormState.FormValidationError(missingFields)

        return runCatching {
            persistContactDetails(
                email = action.formFieldValues.email,
                name = if (datastore.customerName().isNotEmpty())
                    datastore.customerName()
                else action.formFieldValues.name,
                hasValidEmail = action.formFieldValues.email.isValidForEmail(),
                hasValidName = !missingFields.isNameMissing
            )

            // Uploads happen before the conversation is created, and their results are written
            // into the action so createConversation receives them with the form values. If an
            // upload fails, no conversation is started.
            action.formFieldValues.attachments = uploadAttachments(attachments)
            val formState = createConversation(action)

            // CreateConversationUseCase turns its own errors into FormFailure, so comparing with
            // Idle is how success is detected here. Contact details saved above are not undone
            // when sending fails.
            val clearDraft = formState == ContactFormState.Idle
            if (clearDraft) clearDraftState()
            formState
        }.getOrElse { error ->
            if (error is AttachmentException) {
                ContactFormState.AttachmentSelected(error.attachment.nameWithExtension)
            } else {
                ContactFormState.FormFailure(error)
            }
        }
    }
}
