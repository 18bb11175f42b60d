/*
 * A form that asks the user to confirm an email address. The layout is inflated in init, and a
 * text watcher clears the field error once text is entered. When inflated from XML,
 * onFinishInflate tints the button and fills in the labels. setListener sends the typed address,
 * wrapped in AuthAction.Login, to the caller on a button tap or the keyboard's Done action, while
 * the render methods show error messages that the caller chooses.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.action.model.AuthAction
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStringResolver
import com.melvinia.beacon.internal.ui.extensions.afterTextChanged
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.ui.R
import org.koin.core.inject

class BeaconEmailPromptView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    LinearLayout(context, attrs, defStyle), BeaconKoinComponent {

    /**
     * Each lazy lookup runs on first access, which has to come after the layout is inflated in
     * init.
     */
    private val saveEmailButton: Button by lazy { findViewById<Button>(R.id.save_email_button) }

    private val emailLayout: TextInputLayout by lazy { findViewById<TextInputLayout>(R.id.email_prompt_layout) }
    private val email: TextInputEditText by lazy { findViewById<TextInputEditText>(R.id.email_prompt_email) }
    private val promptTitle: AppCompatTextView by lazy { findViewById<AppCompatTextView>(R.id.email_prompt_text) }
    private val stringResolver: BeaconStringResolver by inject()
    private val colours: BeaconColours by inject()

    init {
        // attachToRoot is true so that the lazy findViewById calls resolve; the email field is
        // read on the next line, so this order is required.
        LayoutInflater.from(context).inflate(R.layout.hs_beacon_view_email_prompt, this, true)
        email.afterTextChanged { resetError(email, it) }
    }

    private fun applyStrings() {
        saveEmailButton.text = stringResolver.continueToLabel
        emailLayout.hint = stringResolver.emailAddressLabel
        promptTitle.text = stringResolver.confirmEmailPrompt
    }

    private fun resetError(editText: EditText, text: Editable) {
        // Empty text leaves any error in place; it is cleared only once something has been typed.
        if (text.isNotEmpty()) {
            editText.error = null
        }
    }

    private fun withAction(action: (AuthAction) -> Unit) {
        // The text is passed exactly as typed, untrimmed and possibly empty.
        val emailAddress = email.text.toString()
        action.invoke(AuthAction.Login(emailAddress))
    }

    override fun onFinishInflate() {
        // Android calls this only for views inflated from XML, so a view built in code keeps the
        // default button colours and labels.
        super.onFinishInflate()
        saveEmailButton.applyBeaconColor(colours)
        saveEmailButton.applyBeaconTextColour(colours)
        applyStrings()
    }

    fun renderInvalidEmail() {
        emailLayout.error = stringResolver.emailValidationMessage
    }

    fun renderMissingEmail() {
        emailLayout.error = stringResolver.customFieldRequiredMessage
    }

    fun setListener(buttonClick: (AuthAction) -> Unit) {
        // Each call replaces the earlier click and editor listeners.
        saveEmailButton.setOnClickListener { withAction(buttonClick) }
        email.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                withAction(buttonClick)
            }
            // Returning false leaves the action unconsumed, so the keyboard still handles Done in
            // its usual way.
            return@setOnEditorActionListener false
        }
    }
}
