/*
 * Shows a contact form with name, subject, message and email inputs, plus custom fields and
 * attachments, built from a ContactFormState.Form. It also reports the form's contents and
 * validity back to the caller. In render, each section compares the incoming state with the copy
 * it stored last time and redraws only when the two differ, so rendering the same state twice does
 * nothing. Text watchers that call the per-field callbacks are attached when new form options
 * arrive. The validity checks and value getters read the live EditText text, so the layout must be
 * inflated in onFinishInflate before they are used.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.view.isVisible
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.action.model.AttachmentFile
import com.melvinia.beacon.action.model.AttachmentsViewState
import com.melvinia.beacon.action.model.ContactFormState
import com.melvinia.beacon.action.model.FormFieldValues
import com.melvinia.beacon.action.model.MissingFields
import com.melvinia.beacon.action.model.noMissingFields
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.core.model.invalidBeaconContactForm
import com.melvinia.beacon.internal.ui.common.BeaconStringResolver
import com.melvinia.beacon.internal.ui.common.widget.customfields.BeaconFormCustomFieldsView
import com.melvinia.beacon.internal.ui.extensions.afterTextChanged
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.isValidForEmail
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.emptyPreFilledForm
import com.melvinia.beacon.ui.R
import org.koin.core.inject

internal class BeaconFormView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), BeaconKoinComponent {

  /**
   * Every view is looked up lazily by id, so it resolves only once onFinishInflate has inflated
   * the form layout into this view.
   */
  private val name by lazy { findViewById<EditText>(R.id.message_name) }
  private val subject by lazy { findViewById<EditText>(R.id.message_subject) }
  private val message by lazy { findViewById<EditText>(R.id.message_message) }
  private val email by lazy { findViewById<EditText>(R.id.message_email) }

  private val nameInputLayout by lazy { findViewById<TextInputLayout>(R.id.message_name_input_layout) }
  private val subjectInputLayout by lazy { findViewById<TextInputLayout>(R.id.message_subject_input_layout) }
  private val messageInputLayout by lazy { findViewById<TextInputLayout>(R.id.message_message_input_layout) }
  private val emailInputLayout by lazy { findViewById<TextInputLayout>(R.id.message_email_input_layout) }

  private val customFields by lazy { findViewById<BeaconFormCustomFieldsView>(R.id.message_custom_fields) }
  private val attachments by lazy { findViewById<BeaconAttachmentsView>(R.id.message_attachments) }

  /**
   * Holds the last form options that were applied. Field setup runs only when the incoming options
   * differ from this value.
   */
  private var currentFormOptions = invalidBeaconContactForm()

  /**
   * Holds the last missing-fields state that was shown. Error hints are set again only when this
   * state changes.
   */
  private var currentMissingFields = noMissingFields()

  /**
   * Holds the last attachment map that was rendered, compared by map equality.
   */
  private var currentAttachments: Map<String, AttachmentsViewState> = mapOf()

  /**
   * Holds the last prefill that was applied. Without it, each render would call setText again with
   * the same prefill and wipe out what the user typed since.
   */
  private var currentPreFilledForm = emptyPreFilledForm()

  private val stringResolver: BeaconStringResolver by inject()

  private val datastore: BeaconDatastore by inject()

  override fun onFinishInflate() {
    super.onFinishInflate()
    // The layout has to be inflated first, because the touch listener and the hints below look up
    // views that exist only after this call.
    inflate(context, R.layout.hs_beacon_view_form, this)
    disableParentTouchWhenLinesHitsMax()
    applyStrings()
  }

  private fun applyStrings() {
    nameInputLayout.hint = stringResolver.nameLabel
    subjectInputLayout.hint = stringResolver.subjectLabel
    messageInputLayout.hint = stringResolver.messageLabel
    emailInputLayout.hint = stringResolver.emailAddressLabel
  }

  fun render(
    state: ContactFormState.Form,
    itemClick: (AttachmentFile) -> Unit,
    deleteClick: (String) -> Unit,
    nameDataChanged: () -> Unit,
    subjectDataChanged: () -> Unit,
    messageDataChanged: () -> Unit,
    emailDataChanged: () -> Unit,
    customFieldsDataChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit,
    showEmail: Boolean
  ) {
    renderFormOptions(
      state.formOptions,
      showEmail,
      nameDataChanged,
      subjectDataChanged,
      messageDataChanged,
      emailDataChanged
    )

    // This runs after renderFormOptions, so a changed prefill replaces the name and email text
    // that setup loaded from the datastore.
    if (currentPreFilledForm != state.prefill) {
      renderPreFill(state.prefill)
      currentPreFilledForm = state.prefill
    }

    // Custom fields are rendered on every call, while the other sections skip work when their
    // state is unchanged.
    customFields.render(state, customFieldsDataChanged)
    renderMissingFields(state.missingFields)
    renderAttachments(state, itemClick, deleteClick)
  }

  private fun renderAttachments(
    state: ContactFormState.Form,
    itemClick: (AttachmentFile) -> Unit,
    deleteClick: (String) -> Unit
  ) {
    // When the map changes, every added or deleted entry passes its inner attachmentState to the
    // attachments view. Other kinds of entry give null and are skipped.
    if (currentAttachments != state.attachments) {
      currentAttachments = state.attachments
      state.attachments.forEach {
        when (it.value) {
          is AttachmentsViewState.AddedAttachment -> {
            (it.value as AttachmentsViewState.AddedAttachment).attachmentState
          }
          is AttachmentsViewState.DeletedAttachment -> (it.value as AttachmentsViewState.DeletedAttachment).attachmentState
          else -> {
            null
          }
        }?.let { viewState -> attachments.render(viewState, itemClick, deleteClick) }
      }
    }
  }

  private fun renderFormOptions(
    formOptions: BeaconContactForm,
    showEmail: Boolean,
    nameDataChanged: () -> Unit,
    subjectDataChanged: () -> Unit,
    messageDataChanged: () -> Unit,
    emailDataChanged: () -> Unit
  ) {
    // Visibility setup and watcher attachment happen only here, when options differ from the
    // stored ones.
    if (this.currentFormOptions != formOptions) {
      this.currentFormOptions = formOptions

      setupEmailEditText(showEmail, emailDataChanged)
      // Name prefill is tied to showEmail, and the name comes from the datastore.
      setupNameTextField(
        formOptions.showName,
        isPrefillEnabled = showEmail,
        prefillName = datastore.getUserName(),
        nameDataChanged = nameDataChanged
      )
      setupSubjectField(formOptions.showSubject, subjectDataChanged)

      message.addTextChangedListener(
        FocusBasedTextWatcher(message, messageInputLayout, messageDataChanged)
      )
    }
  }

  private fun renderPreFill(prefill: PreFilledForm) {
    name.setText(prefill.name)
    subject.setText(prefill.subject)
    message.setText(prefill.message)
    email.setText(prefill.email)
  }

  private fun setupEmailEditText(showEmail: Boolean, emailDataChanged: () -> Unit) {
    if (showEmail) {
      emailInputLayout.show()
      email.setText(datastore.getUserEmail())
      email.addTextChangedListener(FocusBasedTextWatcher(email, emailInputLayout, emailDataChanged))
    } else {
      emailInputLayout.hide()
    }
  }

  /**
   * Possible outcomes: if show and prefill are both true, the name is filled in and shown with a
   * watcher. If show is false, the field is hidden. If show is true with no prefill and a known
   * name such as "Ann", the field is hidden. If show is true with no prefill and an empty name,
   * the field is shown empty with a watcher.
   */
  private fun setupNameTextField(
    show: Boolean,
    isPrefillEnabled: Boolean,
    prefillName: String,
    nameDataChanged: () -> Unit
  ) {
    if (show && isPrefillEnabled) {
      name.setText(prefillName)
    } else if (!show || prefillName.isNotEmpty()) {
      // Not requested, or a name is already known and cannot be prefilled here
      nameInputLayout.hide()
      return
    }

    nameInputLayout.show()
    name.addTextChangedListener(FocusBasedTextWatcher(name, nameInputLayout, nameDataChanged))
  }

  private fun setupSubjectField(show: Boolean, subjectDataChanged: () -> Unit) {
    if (show) {
      subjectInputLayout.show()
      subject.addTextChangedListener(
        FocusBasedTextWatcher(subject, subjectInputLayout, subjectDataChanged)
      )
    } else {
      subjectInputLayout.hide()
    }
  }

  /**
   * All four fields share the required-field message from the resolver. Email can instead get the
   * validation message.
   */
  fun renderMissingFields(missingFields: MissingFields) {
    if (currentMissingFields != missingFields) {
      currentMissingFields = missingFields

      stringResolver.customFieldRequiredMessage.let {
        checkNameFieldMissing(missingFields.isNameMissing, it)
        checkSubjectFieldMissing(missingFields.isSubjectMissing, it)
        checkMessageFieldMissing(missingFields.isMessageMissing, it)
        checkEmailFieldMissing(missingFields.isEmailMissing, it)
      }
    }
  }

  private fun checkEmailFieldMissing(
    isEmailMissing: Boolean,
    errorHint: String
  ) {
    // An empty email gets the required hint, and non-empty text that fails isValidForEmail gets
    // the validation message. Valid text leaves the current error as it is.
    if (isEmailMissing) {
      if (email.text.isEmpty()) {
        emailInputLayout.error = errorHint
      } else if (!isValidForEmail(email.text.toString())) {
        emailInputLayout.error = stringResolver.emailValidationMessage
      }
    }
  }

  private fun checkMessageFieldMissing(
    isMessageMissing: Boolean,
    errorHint: String
  ) {
    // The message, subject and name checks set an error only when their field is flagged missing
    // and its text is empty.
    if (isMessageMissing && message.text.isEmpty()) {
      messageInputLayout.error = errorHint
    }
  }

  private fun checkSubjectFieldMissing(
    isSubjectMissing: Boolean,
    errorHint: String
  ) {
    if (isSubjectMissing && subject.text.isEmpty()) {
      subjectInputLayout.error = errorHint
    }
  }

  private fun checkNameFieldMissing(
    isNameMissing: Boolean,
    errorHint: String
  ) {
    if (isNameMissing && name.text.isEmpty()) {
      nameInputLayout.error = errorHint
    }
  }

  // Lets the message field scroll on its own once its text is longer than the visible lines
  private fun disableParentTouchWhenLinesHitsMax() {
    // This is the number of visible message lines. Once the text runs past it, the message field
    // keeps the touch gesture so it can scroll its own content.
    val linesBeforeScroll = resources.getInteger(R.integer.hs_beacon_message_number_of_lines)
    message.setOnTouchListener { view, event ->
      if (message.lineCount > linesBeforeScroll) {
        // This stops an enclosing scroll container from taking the gesture away from the message
        // field.
        view.parent.requestDisallowInterceptTouchEvent(true)
      }
      // When the action matches the ACTION_UP bit, the parent is allowed to intercept touches
      // again.
      if ((event.action and MotionEvent.ACTION_UP) != 0 && (event.actionMasked and MotionEvent.ACTION_UP) != 0) {
        view.parent.requestDisallowInterceptTouchEvent(false)
      }
      // Returning false lets the EditText still handle the event, for example to place the cursor.
      false
    }
  }

  /**
   * Every check must pass, evaluated left to right and short-circuiting. Custom fields are checked
   * last.
   */
  fun areFieldsValid() = isNameValid
      && isSubjectValid
      && isMessageValid
      && isEmailValid
      && customFields.areCustomFieldsValid()

  /**
   * The format check is skipped only when the datastore marks email as optional. The email
   * layout's visibility is not taken into account.
   */
  private val isEmailValid
    get() = if (datastore.isEmailOptional()) true else isValidForEmail(email.text.toString())

  private val isMessageValid
    get() = message.text.isNotEmpty()

  /**
   * Subject follows the form options. Name instead follows its own visibility, because
   * setupNameTextField can hide the name even when showName is true.
   */
  private val isSubjectValid
    get() =
      if (currentFormOptions.showSubject) subject.text.isNotEmpty()
      else true

  private val isNameValid
    get() =
      if (nameInputLayout.isVisible) name.text.isNotEmpty()
      else true

  /**
   * Values come straight from the views, so a hidden field still adds its current text, which can
   * be empty. Attachments are reduced to their original URIs.
   */
  fun formFieldValues(): FormFieldValues {
    return FormFieldValues(
      name = name.text.toString(),
      subject = subject.text.toString(),
      message = message.text.toString(),
      email = email.text.toString(),
      customFieldValues = customFields.values(),
      attachments = attachments.getAttachments().map { it.originalUri }
    )
  }
}
