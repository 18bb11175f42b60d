/*
 * A tap-to-pick custom field: it inflates a popup layout and routes every tap on the container,
 * the input layout or the text box to the abstract showPicker that subclasses supply. bindValue is
 * how a chosen value gets in. It stores the value, shows the text from getLabelFromValue, clears
 * any error when that text is non-empty, and passes the field and value to the listener. bind must
 * run before bindValue or fieldAndValuePair, since both read the lateinit customField.
 */
package com.melvinia.beacon.internal.ui.common.widget.customfields

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.common.BeaconStringResolver
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R
import org.koin.core.inject

internal abstract class BeaconCustomFieldPopupView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        private val dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
) : FrameLayout(context, attrs, defStyleAttr), BeaconCustomFieldView, BeaconKoinComponent {

    /**
     * Both views are looked up on first use, which comes after the init block has inflated the
     * layout that holds these ids.
     */
    private val inputLayout: TextInputLayout by lazy { findViewById<TextInputLayout>(R.id.custom_field_input_layout) }
    private val editText: EditText by lazy { findViewById<EditText>(R.id.custom_field_popup_text) }
    private val stringResolver: BeaconStringResolver by inject()
    /**
     * Starts empty so fieldAndValuePair has a value to report before any bindValue call.
     */
    private var customFieldValue: BeaconCustomFieldValue = emptyCustomFieldValue()

    override val fieldAndValuePair: Pair<BeaconCustomField, BeaconCustomFieldValue>
        get() = Pair(customField, customFieldValue)

    /**
     * Reading this before bind has run throws UninitializedPropertyAccessException.
     */
    internal lateinit var customField: BeaconCustomField

    init {
        inflate(context, R.layout.hs_beacon_view_custom_field_popup, this)
    }

    abstract fun showPicker()

    /**
     * bindName also writes the hint, so whichever of these runs last decides the hint shown.
     */
    private fun applyStrings() {
        inputLayout.hint = stringResolver.getSelectOptionLabel()
    }

    private fun bindName(field: BeaconCustomField) {
        // A required field's hint comes from the resolver, built from the field name; an optional
        // field shows the plain name.
        inputLayout.hint = if (field.required) {
            stringResolver.getRequiredFieldsError(field.name)
        } else {
            field.name
        }
    }

    private fun bindValueLabel(beaconCustomFieldValue: BeaconCustomFieldValue) {
        // The text shown comes from the overridable label, not always the raw value; an empty
        // label leaves any current error in place.
        with(getLabelFromValue(beaconCustomFieldValue)) {
            editText.text = SpannableStringBuilder(this)
            if (isNotEmpty()) {
                resetError()
            }
        }
    }

    private fun resetError() {
        inputLayout.error = null
    }

    override fun bind(beaconCustomField: BeaconCustomField) {
        this.customField = beaconCustomField
        // The same handler is set on the container and on both children, because a tap on a child
        // is handled by that child and does not reach the container.
        setOnClickListener { showPicker() }
        inputLayout.setOnClickListener { showPicker() }
        editText.setOnClickListener { showPicker() }
        bindName(customField)
    }

    override fun bindError(errorMessage: String) {
        inputLayout.error = errorMessage
    }

    override fun bindValue(customFieldValue: BeaconCustomFieldValue) {
        this.customFieldValue = customFieldValue
        bindValueLabel(customFieldValue)
        // Every bound value is reported, including ones set from code rather than picked by the
        // user.
        dataValueChangedListener.invoke(customField, customFieldValue)
    }

    /**
     * Returns the text shown for the given value. Override to show a label other than the raw value.
     */
    open fun getLabelFromValue(beaconCustomFieldValue: BeaconCustomFieldValue): String =
        beaconCustomFieldValue.value

    override fun onFinishInflate() {
        super.onFinishInflate()
        applyStrings()
    }
}
