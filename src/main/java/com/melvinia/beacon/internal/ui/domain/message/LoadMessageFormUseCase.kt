/*
 * Builds the initial state of the contact form. invoke fetches agents and custom fields from the
 * repository, picks a prefill source, reads the form options from the datastore and restores any
 * saved attachments. It returns a Form with no missing fields and formValid set to false. The
 * chosen prefill decides both which custom fields get hidden and which attachments come back.
 */
package com.melvinia.beacon.internal.ui.domain.message

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.action.model.AttachmentState
import com.melvinia.beacon.action.model.AttachmentsViewState
import com.melvinia.beacon.action.model.ContactFormState
import com.melvinia.beacon.action.model.noMissingFields
import com.melvinia.beacon.attachment.AttachmentLoader
import com.melvinia.beacon.data.repository.BeaconApi
import com.melvinia.beacon.internal.ui.common.AttachmentHelper
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.emptyPreFilledForm

internal class LoadMessageFormUseCase(
    private val datastore: BeaconDatastore,
    private val repository: BeaconApi,
    private val resolveUrisToAttachmentUseCase: AttachmentLoader
) {

    /**
     * An explicitly prefilled form wins over a saved draft. When both equal emptyPreFilledForm(),
     * the empty form is returned.
     */
    private fun getPreFilledForm(): PreFilledForm {
        return when {
            datastore.preFilledForm() != emptyPreFilledForm() ->
                datastore.preFilledForm()

            datastore.draftForm() != emptyPreFilledForm() ->
                datastore.draftForm()

            else -> emptyPreFilledForm()
        }
    }

    private fun hidePrefilledFields(
        customFields: List<BeaconCustomField>,
        customFieldValues: Map<Int, String>
    ): List<BeaconCustomField> {
        // apply changes the fetched field objects in place, so the returned list holds the same
        // instances, some of them now marked hidden.
        return customFields.map { field ->
            if (field.isValidPrefilledValue(customFieldValues)) {
                field.apply { hidden = true }
            } else {
                field
            }
        }
    }

    private fun buildAttachments(form: PreFilledForm): Map<String, AttachmentsViewState> {
        val restoredAttachments = mutableMapOf<String, AttachmentsViewState>()

        if (form.attachments.isNotEmpty()) {
            val resolvedAttachments =
                resolveUrisToAttachmentUseCase.loadAttachments(form.attachments)

            // The index counts every resolved attachment, so an oversized one still uses up a
            // slot. With four resolved and the second too large, only the first and third are
            // restored.
            resolvedAttachments.forEachIndexed { index, attachment ->
                // Only the first 3 attachments, each smaller than 10 MB, are restored
                val withinLimit = index < 3
                    && attachment.documentFileCompat.length() < AttachmentHelper.FILE_SIZE_LIMIT

                if (withinLimit) {
                    // Entries are keyed by name with extension, so a later attachment with the
                    // same name replaces an earlier one.
                    restoredAttachments[attachment.nameWithExtension] =
                        AttachmentsViewState.AddedAttachment(AttachmentState.Added(attachment))
                }
            }
        }

        return restoredAttachments
    }

    internal suspend fun getCustomFields(
        prefilledValues: Map<Int, String>
    ): List<BeaconCustomField> {
        val fields = repository.fetchCustomFields()
        val showPrefilledFields = datastore.showPrefilledCustomFields()

        // Prefilled fields are hidden only when the datastore says not to show them; otherwise the
        // fetched list is returned unchanged.
        return if (!showPrefilledFields) hidePrefilledFields(fields, prefilledValues) else fields
    }

    suspend operator fun invoke(): ContactFormState.Form {
        val agents = repository.fetchAgents()

        val preFilledForm = getPreFilledForm()
        val customFields = getCustomFields(preFilledForm.customFieldValues)
        val contactForm = datastore.contactForm()
        val restoredAttachments = buildAttachments(preFilledForm)

        return ContactFormState.Form(
            agents = agents,
            customFields = customFields,
            formOptions = contactForm,
            attachments = restoredAttachments,
            missingFields = noMissingFields(),
            formValid = false,
            prefill = preFilledForm,
        )
    }
}
