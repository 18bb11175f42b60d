/*
 * A free-text custom field whose keyboard and shape follow the field type. bind sets the hint and
 * input settings, then registers a text-change callback. That callback rebuilds the stored value
 * from the field id and the current text, clears the error once there is text, and reports the
 * field and value to the listener. bindValue writes a value into the box and does not call the
 * listener itself. Error text is set from outside through bindError and is removed only by
 * non-empty input.
 */
package com.melvinia.beacon.internal.ui.common.widget.customfields

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.common.BeaconStringResolver
import com.melvinia.beacon.internal.ui.extensions.afterTextChanged
import com.melvinia.beacon.internal.ui.extensions.toSpannableStringBuilder
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.BeaconCustomFieldType
import com.melvinia.beacon.internal.ui.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R
import org.koin.core.inject

internal class BeaconCustomFieldSingleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
) : FrameLayout(context, attrs, defStyleAttr), BeaconCustomFieldView, BeaconKoinComponent {

    /**
     * Built fresh on each read; reading it before bind throws because customField is lateinit.
     */
    override val fieldAndValuePair: Pair<BeaconCustomField, BeaconCustomFieldValue>
        get() = Pair(customField, customFieldValue)

    private val inputLayout: TextInputLayout by lazy { findViewById<TextInputLayout>(R.id.custom_field_input_layout) }
    private val editText: EditText by lazy { findViewById<EditText>(R.id.custom_field_text) }
    private val stringResolver: BeaconStringResolver by inject()
    /**
     * Stays empty until the first text change or bindValue call.
     */
    private var customFieldValue: BeaconCustomFieldValue = emptyCustomFieldValue()
    private lateinit var customField: BeaconCustomField

    init {
        inflate(context, R.layout.hs_beacon_view_custom_field_single_line, this)
    }

    private fun bindName(field: BeaconCustomField) {
        inputLayout.hint = if (field.required) {
            stringResolver.getRequiredFieldsError(field.name)
        } else {
            field.name
        }
    }

    private fun resetError() {
        inputLayout.error = null
    }

    override fun bind(field: BeaconCustomField) {
        this.customField = field

        bindName(customField)

        with(editText) {
            // Single-line fields get plain text input, and number fields get the numeric input
            // class. Any other type leaves the EditText as the layout defines it.
            when (field.type) {
                BeaconCustomFieldType.singleline -> {
                    inputType = InputType.TYPE_CLASS_TEXT
                }
                BeaconCustomFieldType.multiline -> {
                    // Text class, long message variation, multi line and sentence caps flags.
                    inputType = InputType.TYPE_CLASS_TEXT or
                            InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE or
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    // The line count and the maximum length come from integer resources. The
                    // LengthFilter stops input at that many characters, typed or pasted.
                    setLines(resources.getInteger(R.integer.hs_beacon_message_number_of_lines))
                    filters = arrayOf(
                        InputFilter.LengthFilter(resources.getInteger(R.integer.hs_beacon_message_multi_line_length))
                    )
                    // Pins text to the top-left of the taller multi-line box, so it does not sit
                    // vertically centred.
                    gravity = Gravity.TOP or Gravity.LEFT
                }
                BeaconCustomFieldType.number -> {
                    inputType = InputType.TYPE_CLASS_NUMBER
                }
                // Dropdown and date fields have views of their own.
                else -> {}
            }
        }

        editText.afterTextChanged {
            // Only the field id and the latest text are kept, so the value always mirrors what is
            // in the box.
            customFieldValue = BeaconCustomFieldValue(customField.id, it.toString())
            // The error is cleared only when text is present; deleting all text does not bring the
            // error back.
            if (editText.text.isNotEmpty()) {
                resetError()
            }
            dataValueChangedListener.invoke(customField, customFieldValue)
        }
    }

    override fun bindError(errorMessage: String) {
        inputLayout.error = errorMessage
    }

    /**
     * The stored value is replaced before the text is set, so fieldAndValuePair already holds the
     * new value when the text changes.
     */
    override fun bindValue(customFieldValue: BeaconCustomFieldValue) {
        this.customFieldValue = customFieldValue
        with(editText) {
            setText(customFieldValue.value.toSpannableStringBuilder())
            if (text.isNotEmpty()) {
                resetError()
            }
        }
    }
}
