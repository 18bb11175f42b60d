/*
 * Lists the view actions a form screen can dispatch: lifecycle steps with no data, save and send
 * carrying the collected field values, an attachment pick carrying its file URI, and per-field
 * validation requests.
 */
package com.melvinia.beacon.action.model

import android.net.Uri
import com.melvinia.beacon.data.store.ViewAction
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.model.BeaconCustomField

sealed class FormAction : ViewAction {
    object CancelForm : FormAction()
    object CloseForm : FormAction()

    object ResetForm : FormAction()

    object OpenForm : FormAction()
    data class SaveForm(val formFieldValues: FormFieldValues) : FormAction()
    data class SendMessage(val formFieldValues: FormFieldValues) : FormAction()
    data class AttachmentSelected(val fileUri: Uri) : FormAction()

    data class ValidateName(val name: String) : FormAction()
    data class ValidateSubject(val subject: String) : FormAction()
    data class ValidateMessage(val message: String) : FormAction()
    data class ValidateEmail(val email: String) : FormAction()
    /**
     * Custom fields pass both the field definition and the entered value, unlike the other
     * validations, which pass only a string.
     */
    data class ValidateCustomField(
        val field: BeaconCustomField,
        val value: BeaconCustomFieldValue
    ) : FormAction()
}
