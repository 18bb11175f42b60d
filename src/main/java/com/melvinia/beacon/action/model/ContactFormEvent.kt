/*
 * Sealed view states for the contact form: editing, submitting, a failure, and a snapshot of the
 * message, draft, validity and attachments keyed by string.
 */
package com.melvinia.beacon.action.model

import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.internal.core.model.BeaconContactForm

internal sealed class ContactFormEvent : ViewState {
    object Editing : ContactFormEvent()
    object Submitting : ContactFormEvent()
    /**
     * Is a ViewState.ErrorState, not a ContactFormEvent, so a when over ContactFormEvent does not
     * cover it.
     */
    class ContactFailure(error: Throwable) : ViewState.ErrorState(error)
    data class FormState(
        val formOptions: BeaconContactForm,
        val message: String,
        val attachments: Map<String, AttachmentsViewState>,
        val formValid: Boolean,
        val draft: String
    ) : ContactFormEvent() {

        /**
         * Counts only AddedAttachment entries: two added plus one other give 2, and an empty map
         * gives 0.
         */
        fun countUploadedAttachments() = attachments.filter {
            it.value is AttachmentsViewState.AddedAttachment
        }.count()
    }
}
