/*
 * Shows a loading view while a config request goes to the view model, then turns the resulting
 * navigation state into a hop to another Beacon screen and finishes itself without animation. The
 * launcher functions put an optional signature and screen selector into the intent, and loadScreen
 * reads them back: it builds a GetSecureBeacon action when a signature is present and a GetBeacon
 * action otherwise. renderState maps each NavigationEvent to one destination. HomeScreen and
 * ErrorState keep the activity open to show an error, and the error view's retry runs loadScreen
 * again.
 */
package com.melvinia.beacon.internal.ui.domain.config

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.melvinia.beacon.action.model.NavigationEvent
import com.melvinia.beacon.action.model.ScreenAction
import com.melvinia.beacon.destination.BeaconDestination
import com.melvinia.beacon.internal.common.nav.ChatNavigator
import com.melvinia.beacon.data.store.BaseViewModel
import com.melvinia.beacon.data.store.ViewEffect
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.core.model.BeaconSuggestionArticle
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.domain.search.BeaconSearchActivity
import com.melvinia.beacon.internal.ui.domain.suggestions.BeaconSuggestionsActivity
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class BeaconConfigActivity : BeaconBaseActivity() {

    /**
     * The view model is resolved by the CONFIG destination's name as a Koin qualifier, so a view
     * model must be registered under exactly that name.
     */
    override val viewModel: BaseViewModel by viewModel(named(BeaconDestination.CONFIG.name))
    private val contactUsNavigator: ChatNavigator by inject()

    /**
     * Resolved on first use, which has to come after setContentView in onCreate; whatever the
     * lookup returns is kept from then on.
     */
    private val errorView by lazy { findViewById<BeaconMessageView>(R.id.beacon_config_error_view) }
    private val loadingView by lazy { findViewById<BeaconLoadingView>(R.id.beacon_config_loading_view) }

    /**
     * The four launchers differ only in which extras they set. loadScreen picks the action from
     * whether EXTRA_SIGNATURE and EXTRA_SCREEN are present.
     */
    companion object Launcher {
        fun launch(context: Context) {
            context.startActivity(Intent(context, BeaconConfigActivity::class.java))
        }

        fun launchWithScreen(
            context: Context,
            screen: BeaconScreenSelector
        ) {
            Intent(context, BeaconConfigActivity::class.java).run {
                // Read back with getSerializableExtra in retrieveScreenSelector.
                putExtra(BeaconActivity.EXTRA_SCREEN, screen)
                context.startActivity(this)
            }
        }

        fun launchWithSignature(context: Context, signature: String) {
            Intent(context, BeaconConfigActivity::class.java).run {
                putExtra(BeaconActivity.EXTRA_SIGNATURE, signature)
                context.startActivity(this)
            }
        }

        fun launchWithSignatureAndScreen(
            context: Context,
            signature: String,
            screen: BeaconScreenSelector
        ) {
            Intent(context, BeaconConfigActivity::class.java).run {
                putExtra(BeaconActivity.EXTRA_SIGNATURE, signature)
                putExtra(BeaconActivity.EXTRA_SCREEN, screen)
                context.startActivity(this)
            }
        }
    }

    /**
     * Effects are ignored here; all the screen's reactions go through renderState.
     */
    override fun renderEvent(event: ViewEffect) {

    }

    /**
     * Each navigation branch starts its target and then finishes this activity. Any state not
     * listed falls through the when and does nothing.
     */
    override fun renderState(state: ViewState) {
        when (state) {
            is NavigationEvent.Contact -> navigateContactUs()
            is NavigationEvent.Docs -> navigateContactUsForResult()
            is NavigationEvent.Settings -> openChooser()
            is NavigationEvent.HomeScreen -> showConfigError()
            is NavigationEvent.PreviousMessages -> openConversations(state.asRoot)
            is NavigationEvent.Back -> openChat()
            is NavigationEvent.MessageList -> {
                openSuggestions()
            }
            is NavigationEvent.Article -> openArticle(state.articleId)
            is NavigationEvent.Compose -> navigateContactUs()
            is NavigationEvent.Search -> openSearch(state.searchTerm)
            is ViewState.ErrorState -> showError(state)
        }
    }

    override fun initViews() {
        // nothing
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_config)
        refreshToolbar()

        // Only the first creation dispatches the load. After recreation the action is not sent
        // again, and the screen depends on the retained view model for its state.
        if (savedInstanceState == null) {
            loadScreen()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Close finishes the activity, but super is still called for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_close -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun openChat() {
        contactUsNavigator.openChat(this)
        finishWithoutAnimation()
    }

    private fun navigateContactUs() {
        contactUsNavigator.openSendMessage(this, false)
        finishWithoutAnimation()
    }

    private fun navigateContactUsForResult() {
        contactUsNavigator.openSendMessage(this, true)
        finishWithoutAnimation()
    }

    private fun openChooser() {
        contactUsNavigator.openChooser(this, true)
        finishWithoutAnimation()
    }

    private fun openSuggestions() {
        BeaconSuggestionsActivity.start(this)
        finishWithoutAnimation()
    }

    /**
     * Only the id is known here, so the other three article arguments are empty strings.
     */
    private fun openArticle(articleId: String) {
        startActivity(
            BeaconArticleActivity.createIntent(
                this,
                BeaconSuggestionArticle(articleId, "", "", "")
            )
        )
        finishWithoutAnimation()
    }

    private fun openConversations(asRoot: Boolean) {
        // asRoot chooses between the two conversation launch variants.
        if (asRoot) {
            BeaconConversationsActivity.startAsRoot(this)
        } else {
            BeaconConversationsActivity.start(this)
        }
        finishWithoutAnimation()
    }

    private fun openSearch(searchTerm: String) {
        startActivity(
            BeaconSearchActivity.createIntent(
                this,
                searchTerm
            )
        )
        finishWithoutAnimation()
    }

    /**
     * Retry runs loadScreen again, which shows the loading view and dispatches the same action,
     * rebuilt from the unchanged intent.
     */
    private fun showError(error: ViewState.ErrorState) {
        loadingView.hide()
        errorView.setError(error) {
            loadScreen()
        }
    }

    /**
     * Without a screen extra, GetBeacon is built with its default arguments.
     */
    private fun getArgs(intent: Intent): ScreenAction.GetBeacon {
        return if (hasScreenExtra()) {
            ScreenAction.GetBeacon(retrieveScreenSelector(intent))
        } else {
            ScreenAction.GetBeacon()
        }
    }

    private fun retrieveScreenSelector(intent: Intent): BeaconScreenSelector {
        return if (hasScreenExtra()) {
            // The cast throws ClassCastException if the extra holds a value of any other type.
            intent.getSerializableExtra(BeaconActivity.EXTRA_SCREEN) as BeaconScreenSelector
        } else {
            BeaconScreenSelector.default()
        }
    }

    private fun retrieveSignatureWithArgs(intent: Intent): ScreenAction.GetSecureBeacon {
        // The !! relies on the caller having checked for EXTRA_SIGNATURE, as loadScreen does; a
        // missing extra throws here.
        val signature: String = intent.getStringExtra(BeaconActivity.EXTRA_SIGNATURE)!!
        return if (hasScreenExtra()) {
            ScreenAction.GetSecureBeacon(signature, retrieveScreenSelector(intent))
        } else {
            ScreenAction.GetSecureBeacon(signature)
        }
    }

    /**
     * This reads the activity's own intent property, not the intent parameter passed to the
     * helpers that call it.
     */
    private fun hasScreenExtra() = intent.hasExtra(BeaconActivity.EXTRA_SCREEN)

    /**
     * The toolbar is hidden while loading, and showConfigError shows it again. When both extras
     * are set, the signature branch wins and still carries the screen selector.
     */
    private fun loadScreen() {
        loadingView.show()
        toolbar?.hide()

        val action = if (intent.hasExtra(BeaconActivity.EXTRA_SIGNATURE)) {
            retrieveSignatureWithArgs(intent)
        } else {
            getArgs(intent)
        }
        viewModel.dispatch(action)
    }

    private fun showConfigError() {
        loadingView.hide()
        // The error view gets an empty title together with the config message and icon. The title
        // appears on the activity and the toolbar instead.
        errorView.setCustom(
            "",
            stringResolver().configErrorMessage(),
            R.drawable.hs_beacon_ic_config_error
        )
        title = stringResolver().configErrorTitle()
        toolbar?.show()
    }
}
