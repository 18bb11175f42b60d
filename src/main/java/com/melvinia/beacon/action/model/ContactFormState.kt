/*
 * States of the contact form view: idle, a loaded form, a validation error naming missing fields,
 * a chosen attachment, or a load or submit failure. Form carries agents, custom fields, options,
 * attachments keyed by string, prefill and a validity flag.
 */
package com.melvinia.beacon.action.model

import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.model.PreFilledForm

internal sealed class ContactFormState : ViewState {

    object Idle : ContactFormState()

    data class Form(
        val agents: List<BeaconAgent>,
        val customFields: List<BeaconCustomField>,
        val formOptions: BeaconContactForm,
        val attachments: Map<String, AttachmentsViewState>,
        val missingFields: MissingFields,
        val formValid: Boolean,
        val prefill: PreFilledForm,
        val customFieldValues: MutableMap<Int, String> = mutableMapOf()
    ) : ContactFormState() {

        /**
         * Counts only attachments in the AddedAttachment state. Other AttachmentsViewState entries
         * are left out.
         */
        val countAddedAttachments: Int
            get() = attachments.filter { it.value is AttachmentsViewState.AddedAttachment }.size
    }

    /**
     * Both failure states extend ErrorState, not ContactFormState.
     */
    class FormFailure(error: Throwable) : ViewState.ErrorState(error)
    data class FormValidationError(val missingFields: MissingFields) : ContactFormState()
    class SubmitFailure(error: Throwable) : ViewState.ErrorState(error)
    class AttachmentSelected(val attachmentFileName: String) : ContactFormState()
}
