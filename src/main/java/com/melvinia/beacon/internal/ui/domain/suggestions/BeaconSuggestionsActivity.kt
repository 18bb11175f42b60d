/*
 * Shows a help screen that, each time it starts, either closes at once when chat is enabled or
 * asks the view model for suggestions. The view model sends states back through renderState.
 * renderState switches between a loading view, an error view, the suggestion list, opening an
 * external link, or handing off to contact-us and finishing. Suggestion rows are built per item.
 * Link rows go back through the view model, while article rows open an article screen whose
 * matching result shows a snackbar. All views are looked up lazily, so they must be touched only
 * after onCreate has set the layout.
 */
package com.melvinia.beacon.internal.ui.domain.suggestions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_ENTER
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
import android.view.inputmethod.EditorInfo.IME_ACTION_UNSPECIFIED
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.melvinia.beacon.action.model.LinkAction
import com.melvinia.beacon.action.model.SuggestionResult
import com.melvinia.beacon.destination.BeaconDestination
import com.melvinia.beacon.internal.common.nav.ChatNavigator
import com.melvinia.beacon.data.store.BaseViewModel
import com.melvinia.beacon.data.store.ViewEffect
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.CustomTabsLauncher
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.domain.search.BeaconSearchActivity
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

/**
 * Displays contextual suggestions (articles and links), a search field and links to
 * previous messages and to getting in touch.
 */
class BeaconSuggestionsActivity : BeaconBaseActivity() {

    /**
     * The view model is resolved from Koin under a qualifier built from the SUGGESTIONS
     * destination name, and its states reach this screen through renderState.
     */
    override val viewModel: BaseViewModel by viewModel(named(BeaconDestination.SUGGESTIONS.name))

    // Navigation
    private val contactUsNavigator: ChatNavigator by inject()
    /**
     * Used only when renderState receives an ExternalLink state.
     */
    private val externalLinkHandler: CustomTabsLauncher by inject()

    // UI only views
    private val searchView: EditText by lazy { findViewById<EditText>(R.id.search_view) }
    private val suggestionHeaderLabel: TextView by lazy { findViewById<TextView>(R.id.suggestion_header_label) }
    private val getInTouch: TextView by lazy { findViewById<TextView>(R.id.suggestion_get_in_touch) }
    private val previousMessages: TextView by lazy { findViewById<TextView>(R.id.suggestion_previous_messages) }

    // Error view
    private val messageView: BeaconMessageView by lazy { findViewById<BeaconMessageView>(R.id.beacon_suggestions_message_view) }

    // Loading view
    private val loadingView: BeaconLoadingView by lazy { findViewById<BeaconLoadingView>(R.id.beacon_suggestions_loading_view) }

    // Content views
    private val content: ScrollView by lazy { findViewById<ScrollView>(R.id.beacon_suggestions_content_container) }
    private val suggestionsListheader: TextView by lazy { findViewById<TextView>(R.id.suggestion_header_label) }
    private val suggestionsListContainer: LinearLayout by lazy { findViewById<LinearLayout>(R.id.beacon_suggestions_container) }

    // Link area
    private val footerContainerView: LinearLayout by lazy { findViewById<LinearLayout>(R.id.suggestion_footer_container) }

    /**
     * showSuggestions also calls this each time a Suggestions state renders, so the title, hint
     * and labels are reapplied on every refresh and not only once.
     */
    override fun initViews() {
        title = stringResolver.suggestionsTitle()
        searchView.hint = stringResolver.searchHint()
        suggestionHeaderLabel.text = stringResolver.suggestionsHeader()
        getInTouch.text = stringResolver.getInTouchLabel()
        previousMessages.text = stringResolver.previousMessagesLabel()
    }

    private fun bindListeners() {
        searchView.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // An unspecified action is only accepted when it comes from the enter key
                val isEnterKey = actionId == IME_ACTION_UNSPECIFIED && event?.keyCode == KEYCODE_ENTER
                // For example, a hardware enter key with an unspecified action counts, and the IME
                // search action counts whatever the key event is. Actions such as done return
                // false and are left to the system.
                val isValidAction = actionId == IME_ACTION_SEARCH || isEnterKey

                var consumed = false

                if (isValidAction) {
                    consumed = true
                    // The keyboard is hidden and the event consumed even when the text is blank
                    // and search launches nothing.
                    search()
                    searchView.hideKeyboard()
                }

                return consumed
            }
        })

        previousMessages.setOnClickListener {
            openConversations()
        }

        getInTouch.setOnClickListener {
            openContactUs()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout has to be set before bindListeners, because the lazy findViewById delegates
        // resolve on first access and need the inflated views.
        setContentView(R.layout.hs_beacon_activity_suggestions)

        refreshToolbar()
        bindListeners()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The close item finishes with a result, the home arrow goes back like the back button, and
     * any other item falls through to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val result: Boolean
        val id = item.itemId
        if (id == R.id.menu_close) {
            finishWithResult()
            result = true
        } else if (id == android.R.id.home) {
            super.onBackPressed()
            result = true
        } else {
            result = super.onOptionsItemSelected(item)
        }
        return result
    }

    /**
     * This runs on every start, including on return from the article, search or conversations
     * screens, so suggestions are requested again each time the screen becomes visible.
     */
    override fun onStart() {
        super.onStart()
        if (contactUsNavigator.isChatEnabled()) {
            finishWithResult()
        } else {
            requestSuggestions()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 1004: article opened from this screen, 2002: result reported by the article screen
        if (requestCode == 1004 && resultCode == 2002) {
            showSnackMessage()
        } else {
            // Any other request or result code is passed to the base class unchanged.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun renderEvent(event: ViewEffect) {
    }

    override fun renderState(state: ViewState) {
        // Only the five listed state types change the screen, and any other state is ignored.
        when (state) {
            is SuggestionResult.Suggestions -> showSuggestions(state)
            is SuggestionResult.ExternalLink -> externalLinkHandler.openLink(state.url)
            is SuggestionResult.Empty -> openContactUsAndClose()
            is ViewState.Loading -> showLoading()
            is ViewState.ErrorState -> showError(state)
            else -> {
            }
        }
    }

    /**
     * This sends LinkAction.Dismissed to the view model. The same call runs on every onStart and
     * serves as the retry callback of the error view.
     */
    private fun requestSuggestions() = viewModel.dispatch(LinkAction.Dismissed)

    private fun search() {
        val text = searchView.text.toString()

        // Text that is empty or only whitespace starts no search.
        if (text.isNotBlank()) {
            startActivity(BeaconSearchActivity.createIntent(this, text))
        }
    }

    private fun openConversations() = BeaconConversationsActivity.start(this)

    /**
     * Passing false to showContactUs is the only difference from openContactUsAndClose. This
     * screen is not finished here and stays on the back stack.
     */
    private fun openContactUs() = contactUsNavigator.showContactUs(this, false)

    /**
     * Used for the Empty state. Finishing after the launch removes this screen from the back
     * stack, so going back from contact-us skips it.
     */
    private fun openContactUsAndClose() {
        contactUsNavigator.showContactUs(this, true)
        finish()
    }

    /*
        BEGIN VIEW RENDERING
     */
    private fun showSuggestions(result: SuggestionResult.Suggestions) {
        initViews()
        openSuggestionsHeader(result.suggestions)
        updateLinkVisibility(result)
        content.show()
        messageView.hide()
        loadingView.hide()
    }

    /**
     * The container is cleared before rows are added, because this runs on every Suggestions state
     * and would otherwise pile up duplicate rows. An empty list hides both the header and the
     * container.
     */
    private fun openSuggestionsHeader(suggestions: List<BeaconArticleSuggestion>) {
        if (suggestions.isNotEmpty()) {
            suggestionsListheader.show()
            suggestionsListContainer.removeAllViews()

            suggestions.forEach {
                addSuggestionRow(it, suggestionsListContainer)
            }

            suggestionsListContainer.show()
        } else {
            suggestionsListheader.hide()
            suggestionsListContainer.hide()
        }
    }

    /**
     * A link suggestion is dispatched as OpenUrl so the view model decides what follows, and an
     * ExternalLink state may then arrive in renderState. An article uses request code 1004 so
     * onActivityResult can match its result, and the zero transitions turn off the launch
     * animation.
     */
    private fun openSuggestion(suggestion: BeaconArticleSuggestion) {
        if (suggestion.isLink) {
            viewModel.dispatch(LinkAction.OpenUrl(suggestion.suggestion.url))
        } else {
            startActivityForResult(
                BeaconArticleActivity.createIntent(baseContext, suggestion.suggestion),
                1004
            )
            overridePendingTransition(0, 0)
        }
    }

    private fun showLoading() {
        loadingView.show()
        messageView.hide()
        content.hide()
    }

    /**
     * The retry action on the message view calls requestSuggestions again, which leads to a new
     * Loading or result state.
     */
    private fun showError(state: ViewState.ErrorState) {
        messageView.setError(state) { requestSuggestions() }
        content.hide()
        loadingView.hide()
    }

    private fun showSnackMessage() {
        searchView.snack(stringResolver.articleResultMessage())
    }

    /**
     * The row is inflated with attachToRoot false and then added explicitly, so that its listener
     * and contents are set before it joins the group. Link rows show the suggestion text with the
     * link icon, and article rows show the name with the document icon.
     */
    private fun addSuggestionRow(suggestion: BeaconArticleSuggestion, group: ViewGroup) {
        val context = group.context
        val view = LayoutInflater.from(context)
            .inflate(R.layout.hs_beacon_view_suggestion_item, group, false)

        val suggestionLabel: TextView = view.findViewById(R.id.suggestion_item_label)
        val suggestionIcon: AppCompatImageView = view.findViewById(R.id.suggestion_item_icon)
        val icon: Int

        if (suggestion.isLink) {
            suggestionLabel.text = suggestion.suggestion.text
            icon = R.drawable.hs_beacon_ic_suggestion_link
        } else {
            suggestionLabel.text = suggestion.suggestion.name
            icon = R.drawable.hs_beacon_ic_suggestion_doc
        }

        suggestionIcon.setImageResource(icon)

        view.setOnClickListener { openSuggestion(suggestion) }

        group.addView(view)
    }

    /**
     * The footer shows when at least one flag is set. For example, isPreviousMessages true and
     * isShowGetInTouch false shows the footer with previous messages visible and get in touch
     * hidden, while both false hides the whole footer.
     */
    private fun updateLinkVisibility(result: SuggestionResult.Suggestions) {
        if (result.isPreviousMessages || result.isShowGetInTouch) {
            footerContainerView.show()

            if (result.isPreviousMessages) {
                previousMessages.show()
            } else {
                previousMessages.hide()
            }

            if (result.isShowGetInTouch) {
                getInTouch.show()
            } else {
                getInTouch.hide()
            }
        } else {
            footerContainerView.hide()
        }
    }

    companion object {

        /**
         * Starts the screen with a plain startActivity, so no result is sent back to the caller.
         */
        fun start(context: Context) =
            context.startActivity(Intent(context, BeaconSuggestionsActivity::class.java))
    }
}
