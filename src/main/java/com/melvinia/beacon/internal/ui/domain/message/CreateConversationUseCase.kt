/*
 * Sends a contact-form message as a new conversation and reports the result as a view state.
 * invoke gathers the non-empty custom field values and the recent timeline events, and uses the
 * stored customer name when there is one. It then asks the API to start the conversation. Only
 * after the API returns a conversation id does it clear the tracked timeline and stored form
 * state, identify the customer and subscribe to push updates for that id. Any thrown error becomes
 * FormFailure instead of propagating.
 */
package com.melvinia.beacon.internal.ui.domain.message

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.action.model.ContactFormState
import com.melvinia.beacon.action.model.FormAction
import com.melvinia.beacon.action.model.copy
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.data.tracking.TimelineEventHistory
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.api.BeaconUiApi
import com.melvinia.beacon.internal.ui.common.identify.IdentifyCustomerUseCase
import com.melvinia.beacon.internal.ui.model.emptyCustomFieldValue
import com.melvinia.beacon.notification.PushTokenRegistry

internal class CreateConversationUseCase(
    private val apiClient: BeaconUiApi,
    private val pushSubscriptionDelegate: PushTokenRegistry,
    private val datastore: BeaconDatastore,
    private val tracker: TimelineEventHistory,
    private val identifyCustomerUseCase: IdentifyCustomerUseCase
) {

    /**
     * Keeps only the values that differ from emptyCustomFieldValue(), in the map's key order, so
     * untouched fields are not sent.
     */
    private fun collectCustomFieldValues(
        action: FormAction.SendMessage
    ): List<BeaconCustomFieldValue> {
        val customFieldValues = arrayListOf<BeaconCustomFieldValue>()

        for (key in action.formFieldValues.fields.keys) {
            val value = action.formFieldValues.fields[key]

            if (value != emptyCustomFieldValue()) {
                customFieldValues.add(value!!)
            }
        }
        return customFieldValues
    }

    /**
     * This runs only after a successful start, so a failed send leaves the timeline and the form
     * state in place.
     */
    private fun resetState() {
        tracker.clear()
        datastore.clearPreFilledForm()
        datastore.resetFormState()
    }

    suspend operator fun invoke(action: FormAction.SendMessage): ViewState {
        return runCatching {
            val customFieldValues = collectCustomFieldValues(action)
            val timeline = tracker.getRecent()
            val formFields = action.formFieldValues

            // A stored customer name overrides the typed one. For example, stored "A" and typed
            // "B" sends "A", while an empty stored name keeps "B".
            val formFieldsWithPrefilledName = formFields.copy(
                name = if (datastore.customerName()
                        .isNotEmpty()
                ) datastore.customerName() else formFields.name
            )

            val conversationId = apiClient.startConversation(
                formFieldsWithPrefilledName,
                customFieldValues,
                timeline,
                datastore.extraParameters()
            )

            resetState()
            // The message is sent: a failure to identify the customer does not fail it.
            runCatching { identifyCustomerUseCase() }
            // A failure here reaches the outer runCatching and yields FormFailure, even though the
            // conversation already exists.
            pushSubscriptionDelegate.subscribeToConvo(conversationId)
            ContactFormState.Idle
        }.getOrElse { error -> ContactFormState.FormFailure(error) }
    }
}
