/*
 * Runs the screen where a user fills in and sends a contact message: it forwards form input to the
 * view model as FormAction dispatches and draws each ViewState it gets back by switching among
 * loading, form, sent and error views. A collapsing app bar holds an expanded header (title,
 * subtitles, agents) that an offset listener swaps for a plain collapsed title as the bar scrolls.
 * The lazy view lookups only work after onCreate has called setContentView, and headerShown makes
 * the header expand on the first form render only. Attachments are picked through an activity
 * result and fed back to the view model as a URI.
 */
package com.melvinia.beacon.internal.ui.domain.message

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconAgentsView
import com.melvinia.beacon.internal.ui.common.widget.BeaconComposerBottomBar
import com.melvinia.beacon.internal.ui.common.widget.BeaconFormView
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColorWhenOnLightBackground
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.ui.extensions.collapse
import com.melvinia.beacon.internal.ui.extensions.expand
import com.melvinia.beacon.internal.ui.extensions.getDataUri
import com.melvinia.beacon.internal.ui.extensions.handleUpFromSecondary
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.openFileFromUri
import com.melvinia.beacon.internal.ui.extensions.openFileSelector
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.destination.BeaconDestination
import com.melvinia.beacon.data.store.BaseViewModel
import com.melvinia.beacon.data.store.ViewEffect
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.action.model.AttachmentAction
import com.melvinia.beacon.action.model.AttachmentErrorEvent
import com.melvinia.beacon.action.model.AttachmentsViewState
import com.melvinia.beacon.action.model.ContactFormState
import com.melvinia.beacon.action.model.FormAction
import com.melvinia.beacon.action.model.MissingFields
import com.melvinia.beacon.action.model.SendMessageEvent
import com.melvinia.beacon.presentation.feature.message.loadSendMessageModule
import com.melvinia.beacon.ui.R
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import kotlin.math.abs
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.inject
import org.koin.core.qualifier.named

/**
 * Gets its state and one-off effects through renderState and renderEvent, which BeaconBaseActivity
 * calls; every user action goes back out as a dispatch on viewModel.
 */
internal class BeaconSendMessageActivity : BeaconBaseActivity() {

    /**
     * Resolved by the SEND_MESSAGE destination name, so this activity gets the view model
     * registered under that qualifier.
     */
    override val viewModel: BaseViewModel by viewModel(named(BeaconDestination.SEND_MESSAGE.name))

    private val datastore: BeaconDatastore by inject()

    /**
     * Each lazy view lookup runs findViewById on first use, so none of these may be read before
     * setContentView in onCreate.
     */
    private val beaconBottomBar: BeaconComposerBottomBar by lazy { findViewById<BeaconComposerBottomBar>(R.id.beacon_send_message_bottom_bar) }
    private val beaconAgents: BeaconAgentsView by lazy { findViewById<BeaconAgentsView>(R.id.beacon_messages_agents) }
    private val beaconForm: BeaconFormView by lazy { findViewById<BeaconFormView>(R.id.beacon_message_form) }
    private val beaconSent: View by lazy { findViewById<View>(R.id.beacon_message_sent_container) }
    private val beaconSentTitle: TextView by lazy { findViewById<TextView>(R.id.beacon_message_sent_title) }
    private val beaconSentDescription: TextView by lazy { findViewById<TextView>(R.id.beacon_message_sent_description) }
    private val beaconSentIcon: ImageView by lazy { findViewById<ImageView>(R.id.beacon_message_sent_icon) }
    private val goToPreviousMessagesButton: Button by lazy { findViewById<Button>(R.id.message_action_sent_previous_messages) }
    private val beaconLoading: BeaconLoadingView by lazy { findViewById<BeaconLoadingView>(R.id.beacon_message_loading) }
    private val beaconMessage: BeaconMessageView by lazy { findViewById<BeaconMessageView>(R.id.beacon_message_error_view) }

    private val appBarLayout: AppBarLayout by lazy { findViewById<AppBarLayout>(R.id.appbar_layout) }
    private val collapsingToolbar: CollapsingToolbarLayout by lazy { findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar) }
    private val toolbarExpandedContent: View by lazy { findViewById<View>(R.id.toolbar_expanded_content) }
    private val expandedTitle: TextView by lazy { findViewById<TextView>(R.id.toolbar_expanded_title) }
    private val toolbarHeader: TextView by lazy { findViewById<TextView>(R.id.beacon_message_toolbar_subtitle1) }
    private val toolbarSubtitle: TextView by lazy { findViewById<TextView>(R.id.beacon_message_toolbar_subtitle2) }

    /**
     * Runs during construction, before onCreate first reads the viewModel and datastore delegates.
     */
    init {
        loadSendMessageModule()
    }

    /**
     * Set on the first form render, so later renders (such as validation updates) don't expand the
     * toolbar again after the user or the keyboard has collapsed it.
     */
    private var headerShown = false

    /**
     * Clears the collapsed title to a blank and shows the header texts and agents, which then
     * carry the title area while the bar is not fully collapsed.
     */
    private fun showExpandedHeader() {
        collapsingToolbar.title = " "
        toolbarHeader.visibility = View.VISIBLE
        toolbarSubtitle.visibility = View.VISIBLE
        beaconAgents.visibility = View.VISIBLE
    }

    /**
     * Hides the keyboard first, then leaves only the loading view visible.
     */
    private fun showLoadingState() {
        beaconLoading.hideKeyboard()

        beaconSent.hide()
        beaconForm.hide()
        beaconMessage.hide()
        beaconLoading.show()
        beaconBottomBar.hide()
    }

    /**
     * Collapses the bar and fixes its height through resizeToolbar, so the sent screen shows only
     * a bar-height header.
     */
    private fun showSentMessage() {
        appBarLayout.collapse()
        resizeToolbar()
        beaconSent.hideKeyboard()

        beaconSent.show()
        beaconLoading.hide()
        beaconForm.hide()
        beaconMessage.hide()
        beaconBottomBar.hide()

        // Reports success to a caller that used startForResult.
        setResult(Activity.RESULT_OK)
    }

    private fun showAttachmentsNotSupported() =
        beaconForm.snack(stringResolver.attachmentsNotSupported)

    /**
     * Sends every current field value at once; the view model decides whether the form is valid.
     */
    private fun sendMessage() {
        viewModel.dispatch(FormAction.SendMessage(beaconForm.formFieldValues()))
    }

    /**
     * The root flag is only set by start(); startForResult leaves it out, so the default false
     * keeps the home button.
     */
    private fun handleRootIntent() {
        val isRoot = intent.getBooleanExtra("com.melvinia.beacon.uiSEND_MESSAGE_ACTIVITY_IS_ROOT_KEY", false)
        if (isRoot) {
            disableHomeButton()
        }
    }

    private fun showForm() {
        beaconSent.hide()
        beaconLoading.hide()
        beaconMessage.hide()
        beaconForm.show()
        beaconBottomBar.show()
    }

    /**
     * Each validator reads the current values and sends one field, so one field's result can be
     * reported without checking the rest.
     */
    private fun validateEmail() {
        viewModel.dispatch(FormAction.ValidateEmail(beaconForm.formFieldValues().email))
    }

    private fun validateMessage() {
        viewModel.dispatch(FormAction.ValidateMessage(beaconForm.formFieldValues().message))
    }

    private fun validateName() {
        viewModel.dispatch(FormAction.ValidateName(beaconForm.formFieldValues().name))
    }

    private fun validateSubject() {
        viewModel.dispatch(FormAction.ValidateSubject(beaconForm.formFieldValues().subject))
    }

    /**
     * Tints the toolbar, header texts, sent-screen button and icon, and status bar from the
     * colours of the base activity.
     */
    private fun applyBeaconColours() {
        expandedTitle.applyBeaconTextColour(colours)
        toolbarHeader.applyBeaconTextColour(colours)
        toolbarSubtitle.applyBeaconTextColour(colours)

        collapsingToolbar.setCollapsedTitleTextColor(primaryTextColor)
        collapsingToolbar.setBackgroundColor(primaryColor)
        appBarLayout.setBackgroundColor(primaryColor)
        collapsingToolbar.setContentScrimColor(primaryColor)

        goToPreviousMessagesButton.applyBeaconColor(colours)
        goToPreviousMessagesButton.applyBeaconTextColour(colours)

        beaconSentIcon.applyBeaconColorWhenOnLightBackground(colours)
        window.statusBarColor = primaryColorDark
    }

    /**
     * Colours are applied before initViews sets texts; the keyboard listener only ever collapses
     * the bar and leaves re-expanding to the user.
     */
    private fun setupViews() {
        applyBeaconColours()
        initViews()

        // collapse the toolbar while the keyboard is open
        KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                if (isOpen) {
                    setToolbarExpanded(false)
                }
            }
        })

        beaconAgents.setGravity(Gravity.CENTER)

        // Opens the conversation list and closes this screen so Back does not return to the sent
        // message.
        goToPreviousMessagesButton.setOnClickListener {
            BeaconConversationsActivity.start(this)
            finish()
        }
    }

    /**
     * Setting scrollFlags to 0 stops the collapsing toolbar from scrolling, and its height drops
     * to the toolbar's own height, or the dimension resource when toolbar is null.
     */
    private fun resizeToolbar() {
        val layoutParams = collapsingToolbar.layoutParams as AppBarLayout.LayoutParams
        layoutParams.scrollFlags = 0
        layoutParams.height = toolbar?.height
            ?: resources.getDimensionPixelSize(R.dimen.hs_beacon_toolbar_height)
        collapsingToolbar.layoutParams = layoutParams
    }

    private fun openFile(uri: Uri) {
        openFileFromUri(uri)
    }

    /**
     * Hides every other view and hands the error and optional retry action to the message view; a
     * null action means no retry.
     */
    private fun showError(error: ViewState.ErrorState, onClickAction: (() -> Unit)?) {
        beaconForm.hideKeyboard()

        beaconSent.hide()
        beaconLoading.hide()
        beaconForm.hide()
        beaconBottomBar.hide()
        beaconMessage.setError(error, onClickAction)
    }

    /**
     * Makes the form and bottom bar visible, then expands the header only the first time a form
     * state arrives.
     */
    private fun renderForm(formState: ContactFormState.Form) {
        showForm()

        if (!headerShown) {
            headerShown = true
            setToolbarExpanded(true)
        }

        beaconAgents.renderAgentsOrPlaceholder(formState.agents)

        // The last argument is true when the datastore holds no email.
        beaconForm.render(
            formState,
            { attachment -> openFile(attachment.getOriginalUriAsUri()) },
            { attachmentState -> viewModel.dispatch(AttachmentAction.DeleteAttachment(attachmentState)) },
            { validateName() },
            { validateSubject() },
            { validateMessage() },
            { validateEmail() },
            { field, value -> validateCustomField(field, value) },
            !datastore.hasEmail()
        )

        // The second argument turns true at three attachments: 2 added gives false, 3 or more
        // gives true. The third comes from the form's own field check at render time.
        beaconBottomBar.render(
            formState.formOptions.allowAttachments,
            formState.countAddedAttachments >= 3,
            beaconForm.areFieldsValid(),
            attachmentClick = { viewModel.dispatch(FormAction.ResetForm) },
            sendClick = { sendMessage() }
        )

        // Drawn last so missing-field marks are applied on top of the freshly rendered form.
        renderMissingFields(formState.missingFields)
    }

    private fun renderMissingFields(missingFields: MissingFields) {
        beaconForm.renderMissingFields(missingFields)
    }

    /**
     * Errors without a message show nothing.
     */
    private fun showAttachmentError(error: AttachmentError) {
        error.message?.also { message ->
            beaconForm.snack(message)
        }
    }

    private fun validateCustomField(field: BeaconCustomField, value: BeaconCustomFieldValue) {
        viewModel.dispatch(FormAction.ValidateCustomField(field, value))
    }

    /**
     * INVISIBLE rather than GONE keeps the header's space, so the layout doesn't shift when the
     * bar collapses.
     */
    private fun showCollapsedTitle(title: String) {
        collapsingToolbar.title = title
        toolbarHeader.visibility = View.INVISIBLE
        toolbarSubtitle.visibility = View.INVISIBLE
        beaconAgents.visibility = View.INVISIBLE
    }

    /**
     * Expanding also shows the expanded content and title; collapsing leaves their visibility to
     * the offset listener.
     */
    private fun setToolbarExpanded(expand: Boolean) {
        if (expand) {
            toolbarExpandedContent.show()
            expandedTitle.show()
            appBarLayout.expand()
        } else {
            appBarLayout.collapse()
        }
    }

    /**
     * Returns to the form first so the snackbar appears over it.
     */
    private fun showAttachmentNameMessage(attachmentFileName: String) {
        showForm()
        root.snack(stringResolver.attachmentSelected(attachmentFileName))
    }

    /**
     * The listener is added before the title and toolbar are set up; a COLLAPSED state shows the
     * same title that is set here.
     */
    private fun setupCollapsingToolbar(title: String) {
        appBarLayout.addOnOffsetChangedListener(object : OffsetChangeListener() {
            override fun onStateChanged(
                appBarLayout: AppBarLayout,
                state: OffsetState
            ) {
                when (state) {
                    OffsetState.EXPANDED,
                    OffsetState.IDLE -> showExpandedHeader()
                    OffsetState.COLLAPSED -> showCollapsedTitle(title)
                }
            }
        })
        collapsingToolbar.title = title
        setupToolbar(toolbar)
    }

    /**
     * Turns raw app-bar offsets into three states and calls onStateChanged only when the state
     * changes, not on every scroll pixel.
     */
    abstract class OffsetChangeListener : AppBarLayout.OnOffsetChangedListener {

        enum class OffsetState {
            EXPANDED,
            COLLAPSED,
            IDLE
        }

        /**
         * Starts as IDLE, so the first in-between offset reports nothing, while a first offset of
         * 0 reports EXPANDED.
         */
        private var state = OffsetState.IDLE

        /**
         * With a totalScrollRange of 300: offset 0 gives EXPANDED, -150 gives IDLE, and -300 (or
         * beyond) gives COLLAPSED. The new state is stored after the callback runs.
         */
        override fun onOffsetChanged(appBarLayout: AppBarLayout, offset: Int) {
            state =
                when {
                    offset == 0 -> {
                        if (this.state != OffsetState.EXPANDED) {
                            onStateChanged(appBarLayout, OffsetState.EXPANDED)
                        }
                        OffsetState.EXPANDED
                    }
                    abs(offset) >= appBarLayout.totalScrollRange -> {
                        if (this.state != OffsetState.COLLAPSED) {
                            onStateChanged(appBarLayout, OffsetState.COLLAPSED)
                        }
                        OffsetState.COLLAPSED
                    }
                    else -> {
                        if (this.state != OffsetState.IDLE) {
                            onStateChanged(appBarLayout, OffsetState.IDLE)
                        }
                        OffsetState.IDLE
                    }
                }
        }

        abstract fun onStateChanged(
            appBarLayout: AppBarLayout,
            state: OffsetState
        )
    }

    /**
     * A SendMessageEvent effect opens the file selector, and attachment errors become a snackbar.
     */
    override fun renderEvent(event: ViewEffect) {
        when (event) {
            is SendMessageEvent -> openFileSelector()
            is AttachmentErrorEvent -> showAttachmentError(event.error)
        }
    }

    /**
     * FormFailure and SubmitFailure are passed to showError, so they must be ErrorState subtypes;
     * their branches come before the generic ErrorState branch, which would otherwise catch them.
     * FormFailure retries by resending the form, SubmitFailure by reopening it.
     */
    override fun renderState(state: ViewState) {
        when (state) {
            is ViewState.Loading -> showLoadingState()
            is ContactFormState.Form -> renderForm(state)
            is ContactFormState.Idle -> showSentMessage()
            is ContactFormState.FormFailure -> showError(state) { sendMessage() }
            is ContactFormState.SubmitFailure -> showError(state) {
                viewModel.dispatch(
                    FormAction.OpenForm
                )
            }
            is AttachmentsViewState.Idle -> showAttachmentsNotSupported()
            is ContactFormState.AttachmentSelected -> showAttachmentNameMessage(state.attachmentFileName)
            is ViewState.ErrorState -> showError(state, null)
        }
    }

    /**
     * Fills every static text from stringResolver.
     */
    @SuppressLint("SetTextI18n")
    override fun initViews() {
        title = stringResolver.title
        toolbarHeader.text = stringResolver.headerTitle
        toolbarSubtitle.text = stringResolver.headerSubtitle
        expandedTitle.text = stringResolver.title
        goToPreviousMessagesButton.text = stringResolver.previousMessagesLabel
        beaconSentTitle.text = stringResolver.progressHeader
        // The sent description joins three resolved strings with single spaces between them.
        beaconSentDescription.text =
            stringResolver.expandedTitlePrefix + " " + stringResolver.expandedTitleSuffix + " " +
                stringResolver.previousMessagesLabel
    }

    /**
     * Only a successful pick with a readable data URI dispatches AttachmentSelected.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // a picked attachment comes back with request code 1009
        if (requestCode == 1009 && resultCode == Activity.RESULT_OK) {
            data.getDataUri()?.also { uri ->
                viewModel.dispatch(FormAction.AttachmentSelected(uri))
            }
        }
        // Runs for every result, whatever its request code or outcome, after any
        // AttachmentSelected dispatch.
        viewModel.dispatch(FormAction.CancelForm)
    }

    /**
     * The content view must be set before setupCollapsingToolbar and setupViews touch the lazy
     * views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_send_message)
        setupCollapsingToolbar(stringResolver.title)
        setupBackNavigation()
        setupViews()
        handleRootIntent()
        // OpenForm is dispatched only on a fresh start; after recreation the view model is
        // expected to still hold its state.
        if (savedInstanceState == null) {
            viewModel.dispatch(FormAction.OpenForm)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Up goes through handleUpFromSecondary; the close item finishes with a result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home -> {
                handleUpFromSecondary()
                true
            }
            R.id.menu_close -> {
                finishWithResult()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    /**
     * Saves the current field values before the activity pauses, so they can be restored when the
     * form reopens.
     */
    override fun onPause() {
        viewModel
            .dispatch(
                FormAction.SaveForm(
                    beaconForm.formFieldValues()
                )
            )
        super.onPause()
    }

    companion object {
        /**
         * Started with request code 1003; showSentMessage sets RESULT_OK for this caller.
         */
        fun startForResult(context: Activity) {
            context.startActivityForResult(
                Intent(context, BeaconSendMessageActivity::class.java),
                1003
            )
        }

        /**
         * Marks the activity as root, which makes handleRootIntent disable the home button.
         */
        fun start(context: Context) {
            val intent = Intent(context, BeaconSendMessageActivity::class.java).apply {
                putExtra("com.melvinia.beacon.uiSEND_MESSAGE_ACTIVITY_IS_ROOT_KEY", true)
            }
            context.startActivity(intent)
        }
    }
}
