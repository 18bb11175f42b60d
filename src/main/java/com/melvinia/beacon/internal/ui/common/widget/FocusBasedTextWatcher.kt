package com.melvinia.beacon.internal.ui.common.widget

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Reports the edits the user makes in a form field: while the field has focus, each change
 * clears the field's error and calls dataChanged. Text set while the field is not focused
 * (prefill, restore) is not reported.
 */
internal class FocusBasedTextWatcher(
    private val editText: EditText,
    private val inputLayout: TextInputLayout,
    private val dataChanged: () -> Unit
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Focus is what tells a user edit from text set in code; a setText while the field is
        // focused would still be reported.
        if (editText.hasFocus()) {
            inputLayout.error = null
            dataChanged()
        }
    }
}
