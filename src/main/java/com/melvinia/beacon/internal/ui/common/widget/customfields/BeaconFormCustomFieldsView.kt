/*
 * Lays out one child editor per visible custom field of a contact form and reports the values
 * entered, plus prefilled values for fields that are hidden. render() takes a ContactFormState and
 * passes only the Form variant to renderCustomFields(), which either builds and shows the fields
 * or clears everything and hides the view. childViews (visible fields by id) and
 * hiddenPrefilledCustomFields (hidden fields with a prefilled value) are the shared state that
 * values() merges and areCustomFieldsValid() checks. Child views are built only while childViews
 * is empty, so only the first enabled render with fields creates them.
 */
package com.melvinia.beacon.internal.ui.common.widget.customfields

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import com.melvinia.beacon.action.model.ContactFormState
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.common.BeaconStringResolver
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.BeaconCustomFieldType
import org.koin.core.inject

internal class BeaconFormCustomFieldsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr),
    BeaconKoinComponent {

    private val stringResolver: BeaconStringResolver by inject()
    /**
     * Keyed by custom field id so that missing-field errors and rebuild checks can find the editor
     * for a field.
     */
    private val childViews: MutableMap<Int, BeaconCustomFieldView> = mutableMapOf()
    /**
     * Hidden fields get no view, so their prefilled values are kept here to be sent along with the
     * visible values.
     */
    private val hiddenPrefilledCustomFields: MutableMap<BeaconCustomField, BeaconCustomFieldValue> =
        mutableMapOf()

    private fun addCustomFieldView(
        field: BeaconCustomField,
        dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit,
        prefilledValue: String?
    ) {
        // Date and dropdown fields get their own editors; every other type falls back to the
        // single-value editor.
        val fieldView = when (field.type) {
            BeaconCustomFieldType.date -> BeaconCustomFieldDateView(
                context,
                dataValueChangedListener = dataValueChanged
            )
            BeaconCustomFieldType.dropdown -> BeaconCustomFieldDropdownView(context, dataValueChangedListener = dataValueChanged)
            else -> BeaconCustomFieldSingleView(context, dataValueChangedListener = dataValueChanged)
        }.apply { id = ViewCompat.generateViewId() }
        addView(fieldView)
        // Binds the field first, then any prefilled value, so the prefilled value fills an editor
        // that is already set up for that field.
        fieldView.bind(field)
        addPrefilled(fieldView, field.id, prefilledValue)
        childViews[field.id] = fieldView
    }

    private fun addPrefilled(
        fieldView: BeaconCustomFieldView,
        customFieldId: Int,
        prefilledValue: String?
    ) {
        // Null, empty or whitespace-only prefill text leaves the editor empty instead of binding a
        // blank value.
        if (!prefilledValue.isNullOrBlank()) {
            val customFieldValue =
                BeaconCustomFieldValue(
                    customFieldId,
                    prefilledValue
                )
            fieldView.bindValue(customFieldValue)
        }
    }

    private fun cacheHiddenCustomViewsWithTheirPrefilledValue(
        hidden: List<BeaconCustomField>,
        preFilledValues: Map<Int, String>
    ) {
        // A hidden field with no entry in preFilledValues is skipped, so it never appears in
        // values().
        hidden.forEach { hiddenCustomField ->
            preFilledValues[hiddenCustomField.id]?.let { prefilledValue ->
                val newCustomFieldValue = BeaconCustomFieldValue(hiddenCustomField.id, prefilledValue)
                hiddenPrefilledCustomFields[hiddenCustomField] = newCustomFieldValue
            }
        }
    }

    private fun initViews(
        fields: List<BeaconCustomField>,
        dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit,
        prefilledValues: Map<Int, String>
    ) {
        fields
            .filter { !it.hidden }
            .forEach { visibleField ->
                addCustomFieldView(
                    visibleField,
                    dataValueChanged,
                    prefilledValue = prefilledValues[visibleField.id]
                )
            }
    }

    private fun renderCustomFields(
        enabled: Boolean,
        fields: List<BeaconCustomField>,
        missingFields: List<BeaconCustomField>,
        prefilledValues: Map<Int, String>,
        dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
    ) {
        // Disabling custom fields or passing an empty field list resets all state, so a later
        // enabled render builds the views again.
        if (enabled && fields.isNotEmpty()) {
            // Existing editors are reused rather than rebuilt, which keeps what the user has typed
            // across re-renders; later changes to fields or prefilled values are not applied to
            // them.
            if (childViews.isEmpty()) {
                initViews(fields, dataValueChanged, prefilledValues)
            }

            val hiddenCustomFields = fields.filter { it.hidden }
            cacheHiddenCustomViewsWithTheirPrefilledValue(hiddenCustomFields, prefilledValues)

            // Runs after views exist, so every missing field with a visible editor can be marked;
            // a missing field that is hidden has no view and is skipped.
            renderMissingRequiredFields(missingFields)
            show()
        } else {
            removeAllViews()
            childViews.clear()
            hiddenPrefilledCustomFields.clear()
            hide()
        }
    }

    private fun renderMissingRequiredFields(missingFields: List<BeaconCustomField>) {
        if (missingFields.isNotEmpty()) {
            missingFields.forEach { missingField ->
                val foundMissingView = childViews[missingField.id]
                foundMissingView?.bindError(stringResolver.customFieldRequiredMessage)
            }
        }
    }

    fun render(state: ContactFormState, dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit) {
        (state as? ContactFormState.Form)?.apply {
            renderCustomFields(
                formOptions.customFieldsEnabled,
                fields = customFields,
                missingFields = missingFields.fields,
                prefilledValues = if (customFieldValues.isNotEmpty()) customFieldValues else prefill.customFieldValues,
                dataValueChanged = dataValueChanged
            )
        }
    }

    /**
     * Map.plus lets the right side win, so if a field appears both as a visible editor and in the
     * hidden cache, the cached prefilled value is returned.
     */
    fun values(): Map<BeaconCustomField, BeaconCustomFieldValue> =
        childViews.values
            .map { it.fieldAndValuePair }
            .toMap()
            .plus(hiddenPrefilledCustomFields)

    /**
     * Only required fields are checked, and an empty string fails. For example, a required field
     * with value "" makes the result false, while an optional empty field is ignored. Hidden
     * prefilled fields count as well.
     */
    fun areCustomFieldsValid(): Boolean {
        return values()
            .filter { it.key.required }
            .all { it.value.value.isNotEmpty() }
    }
}
