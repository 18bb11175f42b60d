/*
 * Runs an article search screen. The query comes from the launch intent extra or from the
 * keyboard's search or enter action, and runSearch clears the list and sends an initial search
 * command to the view model bound under the SEARCH destination name. The view model answers
 * through renderState, which fills, extends or empties the list, shows errors and shows or hides
 * the message button. An infinite scroll listener, created in onCreate before anything can run a
 * search, requests further pages. searchQuery is the shared state: it feeds page requests, is kept
 * in the saved bundle, and once set stops onResume from re-running the intent query.
 */
package com.melvinia.beacon.internal.ui.domain.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.melvinia.beacon.destination.BeaconDestination
import com.melvinia.beacon.internal.common.nav.ChatNavigator
import com.melvinia.beacon.data.store.BaseViewModel
import com.melvinia.beacon.data.store.ViewEffect
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.internal.core.model.BeaconArticleSearch
import com.melvinia.beacon.action.model.SearchCommand
import com.melvinia.beacon.action.model.ArticleSearchEvent
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.paging.InfiniteScrollListener
import com.melvinia.beacon.internal.ui.common.widget.BeaconDataView
import com.melvinia.beacon.internal.ui.common.widget.ClearableEditText
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.handleUpFromSecondary
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.setTextAndSelect
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named
import java.util.ArrayList

class BeaconSearchActivity : BeaconBaseActivity() {

    private val dataView by lazy { findViewById<BeaconDataView>(R.id.beacon_data_view) }
    private val searchView by lazy { findViewById<ClearableEditText>(R.id.search_view) }
    private val messageFab by lazy { findViewById<FloatingActionButton>(R.id.get_in_touch) }
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.beacon_data_recycler_view) }
    private val qualifier = named(BeaconDestination.SEARCH.name)
    /**
     * Resolved lazily, so qualifier, declared above, is already set on first access.
     */
    override val viewModel: BaseViewModel by lazy { getViewModel<BaseViewModel>(qualifier = qualifier) }
    private val contactUsNavigator: ChatNavigator by inject()
    /**
     * Assigned in onCreate. runSearch, the render methods and onDestroy all use it, so none may
     * run before onCreate.
     */
    private lateinit var moreItemsScrollListener: InfiniteScrollListener
    /**
     * An empty value means no query has been taken yet. handleIntentQuery only reads the intent
     * while it is empty.
     */
    private var searchQuery = ""

    /**
     * Tapping a result opens the article screen with the 1004 request code that onActivityResult
     * checks.
     */
    private val adapter =
        ArticleSearchAdapter({
            startArticleActivity(it)
        }, colours)

    companion object {
        fun createIntent(context: Context, query: String): Intent {
            return Intent(context, BeaconSearchActivity::class.java).apply {
                putExtra("com.melvinia.beacon.SEARCH_TERM", query)
                // With CLEAR_TOP, an existing instance of this screen in the task has the
                // activities above it cleared instead of being stacked again.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_search)
        setupToolbar()
        setupSearchInput()
        setupMessageFab()

        dataView.bindAdapter(adapter)

        // The cast assumes the layout gives the list a LinearLayoutManager. Any other manager
        // throws here.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        moreItemsScrollListener = object : InfiniteScrollListener(layoutManager) {
            override fun onLoadMore(
                page: Int,
                totalItemsCount: Int,
                view: RecyclerView
            ) {
                // The page number comes from the listener, while the query is read at call time.
                // Paging therefore always follows the most recent query.
                viewModel.dispatch(SearchCommand.Search(searchQuery, page))
            }
        }
        recyclerView.addOnScrollListener(moreItemsScrollListener)
    }

    private fun setupMessageFab() {
        messageFab.setOnClickListener {
            contactUsNavigator.openSendMessage(this, false)
        }
        messageFab.applyBeaconColor(colours)
    }

    private fun setupSearchInput() {
        searchView.setOnEditorActionListener(
            TextView.OnEditorActionListener { _, actionId, keyEvent ->
                when (actionId) {
                    EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_NULL -> {
                        // IME_NULL is also reported for events that are not enter, so only the
                        // enter key code counts. Anything else falls through to false and keeps
                        // the default handling.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                            keyEvent?.keyCode == KeyEvent.KEYCODE_ENTER
                        ) {
                            searchQuery = searchView.text.toString()
                            searchView.hideKeyboard()
                            runSearch()
                            return@OnEditorActionListener true
                        }
                    }
                }

                return@OnEditorActionListener false
            }
        )
    }

    override fun onDestroy() {
        // Detaches the listener from the list so it is not left registered once the screen is
        // destroyed.
        recyclerView.removeOnScrollListener(moreItemsScrollListener)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including a return from the article screen. The empty-query check
        // in handleIntentQuery keeps that from repeating the search.
        handleIntentQuery(intent)
    }

    /**
     * View effects are ignored on this screen.
     */
    override fun renderEvent(event: ViewEffect) {
    }

    override fun renderState(state: ViewState) {
        // Loaded shows the load-more footer, and GenericError is treated as a failed page load,
        // not as a failure of the whole screen.
        when (state) {
            is ArticleSearchEvent.Articles -> {
                showResults(state)
            }
            is ArticleSearchEvent.MoreArticles -> {
                showMoreResults(state)
            }
            is ArticleSearchEvent.NoArticles -> showEmptyState(state.messagingEnabled)
            is ViewState.Loaded -> showLoadingMore()
            is ViewState.GenericError -> showSnackMessageError()
            is ViewState.Loading -> dataView.showLoading()
            is ViewState.ErrorState -> showError(state)
        }
    }

    private fun showLoadingMore() {
        adapter.showLoadingMore()
    }

    private fun showError(error: ViewState.ErrorState) {
        dataView.showError(error) {
            runSearch()
        }
        messageFab.hide()
    }

    private fun showResults(event: ArticleSearchEvent.Articles) {
        initViews()
        // On a single-page result the listener is turned off at once, so scrolling to the end
        // sends no page request.
        if (!event.hasMorePages) {
            moreItemsScrollListener.disable()
        }
        adapter.addItems(event.articles)
        recyclerView.scheduleLayoutAnimation()
        dataView.showList()

        updateFabVisibility(event.messagingEnabled)
    }

    private fun showMoreResults(event: ArticleSearchEvent.MoreArticles) {
        adapter.hideLoadingMore()
        // Re-enables paging after a page arrives. The check below turns it off again when the last
        // page has arrived.
        moreItemsScrollListener.enable()
        if (!event.hasMorePages) {
            moreItemsScrollListener.disable()
        }
        adapter.addItems(event.articles)
    }

    private fun updateFabVisibility(isVisible: Boolean) {
        if (isVisible) {
            messageFab.show()
        } else {
            messageFab.hide()
        }
    }

    private fun showEmptyState(showMessageButton: Boolean) {
        // With placeholders N, P and A for the three strings, messaging on gives "N  P A" (two
        // spaces after N) and messaging off gives "N " with a trailing space.
        val description =
            "${stringResolver.noResultsMessage()} ${if (showMessageButton) " " + stringResolver.contactPrompt() + " " + stringResolver.contactAction() else ""}"

        dataView.showEmpty(stringResolver.noResultsTitle(), description)
        updateFabVisibility(showMessageButton)
    }

    override fun initViews() {
        title = stringResolver.searchTitle()
        searchView.hint = stringResolver.searchHint()
    }

    private fun runSearch() {
        // A blank query never dispatches, so pressing search on a blank field keeps the current
        // list.
        if (searchQuery.isNotBlank()) {
            // Writes the query back into the field, which matters when it came from the intent or
            // a restored state and not from typing.
            searchView.setTextAndSelect(searchQuery)
            // Paging counters are reset before the list is cleared, so page numbering restarts for
            // the new query.
            moreItemsScrollListener.resetState()
            adapter.clearItems()
            viewModel.dispatch(SearchCommand.InitialSearch(searchQuery))
        }
    }

    private fun startArticleActivity(search: BeaconArticleSearch) {
        startActivityForResult(
            BeaconArticleActivity.createIntent(baseContext, search),
            1004
        )
    }

    /**
     * Replaces the list rather than appending, so restoring twice cannot duplicate items.
     */
    private fun showArticles(articles: List<BeaconArticleSearch>) {
        adapter.clearItems()
        adapter.addItems(articles)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // This runs before onResume, so a restored query stops handleIntentQuery from searching
        // again and the saved list is shown as it was.
        val articles = savedInstanceState.getParcelableArrayList<BeaconArticleSearch>("com.melvinia.beacon.SAVE_ARTICLES_LIST")
        searchQuery = savedInstanceState.getString("com.melvinia.beacon.SAVE_STRING_QUERY").orEmpty()
        articles?.let { showArticles(articles) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The cast requires getItems to return a java.util.ArrayList of parcelable items.
        // Otherwise saving throws.
        val items = adapter.getItems() as ArrayList<out Parcelable>
        outState.putParcelableArrayList("com.melvinia.beacon.SAVE_ARTICLES_LIST", items)
        outState.putString("com.melvinia.beacon.SAVE_STRING_QUERY", searchQuery)
        super.onSaveInstanceState(outState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up from this screen goes through the shared secondary-screen handling, not plain
                // finish.
                handleUpFromSecondary()
                true
            }
            R.id.menu_close -> {
                // The close item ends the screen through finishWithResult, not plain finish.
                finishWithResult()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun handleIntentQuery(intent: Intent) {
        // A query typed by the user or restored from the bundle wins over the intent extra. An
        // empty extra is ignored too.
        if (searchQuery.isEmpty()) {
            intent.getStringExtra("com.melvinia.beacon.SEARCH_TERM")
                ?.let {
                    if (it.isNotEmpty()) {
                        searchView.setTextAndSelect(it)
                        searchQuery = it
                        // runSearch still checks that the query is not blank, so an extra of only
                        // spaces fills the field but sends nothing.
                        runSearch()
                    }
                }
        }
    }

    /**
     * Handles a failed page load without clearing the list. Re-enabling the listener lets a later
     * scroll request the page again.
     */
    private fun showSnackMessageError() {
        adapter.hideLoadingMore()
        moreItemsScrollListener.enable()
        recyclerView.snack(stringResolver.loadMoreError())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Matches the request code used in startArticleActivity. Every other result is passed on
        // to the base class.
        when {
            // article screen reports that the article could not be loaded
            requestCode == 1004 && resultCode == 2002 -> {
                showArticleResultSnack()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun showArticleResultSnack() {
        // The snack is attached to the search field, so it shows whether the list or another state
        // is on screen.
        searchView.snack(stringResolver.articleResultMessage())
    }
}
