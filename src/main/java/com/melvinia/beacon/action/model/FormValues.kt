/*
 * Each builder turns the collection it is given into a new list, so later changes to that
 * collection do not reach the built value. Each copy starts from the receiver's current values.
 */
package com.melvinia.beacon.action.model

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.model.BeaconCustomField

// The Kotlin call forms of the Java MissingFields and FormFieldValues that the form code uses:
// construction with named arguments, and copy with only the changed values named.

internal fun MissingFields(
    isNameMissing: Boolean,
    isSubjectMissing: Boolean,
    isMessageMissing: Boolean,
    isEmailMissing: Boolean,
    customFields: Collection<BeaconCustomField>
) = MissingFields(isNameMissing, isSubjectMissing, isMessageMissing, isEmailMissing, customFields.toList())

/**
 * Every parameter defaults to the receiver's value, so calling copy(emailMissing = true) when only
 * the name is missing gives a value with both name and email missing.
 */
internal fun MissingFields.copy(
    nameMissing: Boolean = this.nameMissing,
    subjectMissing: Boolean = this.subjectMissing,
    messageMissing: Boolean = this.messageMissing,
    emailMissing: Boolean = this.emailMissing,
    missingRequiredCustomFields: List<BeaconCustomField> = this.missingRequiredCustomFields
) = copy(nameMissing, subjectMissing, messageMissing, emailMissing, missingRequiredCustomFields)

/**
 * A Set of three attachment paths becomes a List of three in the set's iteration order.
 */
internal fun FormFieldValues(
    name: String,
    subject: String,
    message: String,
    email: String,
    customFieldValues: Map<BeaconCustomField, BeaconCustomFieldValue>,
    attachments: Collection<String>
) = FormFieldValues(name, subject, message, email, customFieldValues, attachments.toList())

internal fun FormFieldValues.copy(
    name: String = this.name,
    subject: String = this.subject,
    message: String = this.message,
    email: String = this.email,
    fields: Map<BeaconCustomField, BeaconCustomFieldValue> = this.fields,
    attachments: List<String> = this.attachments
) = copy(name, subject, message, email, fields, attachments)
