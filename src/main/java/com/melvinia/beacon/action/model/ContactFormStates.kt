/*
 * Helpers for the contact form state: an empty starting form, the added attachment files, and a
 * missing-fields value with nothing flagged.
 */
package com.melvinia.beacon.action.model

import com.melvinia.beacon.internal.core.model.invalidBeaconContactForm
import com.melvinia.beacon.model.emptyPreFilledForm

/**
 * Starts not valid, with invalidBeaconContactForm options and empty agents, custom fields,
 * attachments and prefill.
 */
internal fun initialViewState() =
  ContactFormState.Form(
    agents = emptyList(),
    customFields = emptyList(),
    formOptions = invalidBeaconContactForm(),
    attachments = emptyMap(),
    missingFields = noMissingFields(),
    formValid = false,
    prefill = emptyPreFilledForm()
  )

/**
 * Keeps only AddedAttachment entries and unwraps each one to its file, in map iteration order; the
 * cast throws if an entry holds a Deleted state.
 */
internal fun Map<String, AttachmentsViewState>.getAddedAttachments(): List<AttachmentFile> =
  filter { it.value is AttachmentsViewState.AddedAttachment }
    .map { ((it.value as AttachmentsViewState.AddedAttachment).attachmentState as AttachmentState.Added).attachment }

/**
 * Four false flags and an empty list.
 */
internal fun noMissingFields() =
  MissingFields(false, false, false, false, emptyList())
