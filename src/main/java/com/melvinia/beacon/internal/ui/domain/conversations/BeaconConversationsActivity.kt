/*
 * Shows a paged list of the user's previous conversations, driven by a view model looked up under
 * the CONVERSATIONS destination name. onCreate builds the views and, on a fresh start only, clears
 * the list and dispatches a paging reset. Later pages are requested by the scroll listener's
 * LoadPage dispatches. Results come back through renderState, which replaces or appends adapter
 * items, shows the email prompt (whose auth actions are dispatched back to the view model) or
 * shows errors. The scroll listener is created in setupViews, so setupViews must run before any
 * reload, and it is detached in onDestroy.
 */
package com.melvinia.beacon.internal.ui.domain.conversations

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.melvinia.beacon.action.model.ConversationListEvent
import com.melvinia.beacon.action.model.PagingCommand
import com.melvinia.beacon.destination.BeaconDestination
import com.melvinia.beacon.internal.common.nav.ChatNavigator
import com.melvinia.beacon.data.store.BaseViewModel
import com.melvinia.beacon.data.store.ViewEffect
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.paging.InfiniteScrollListener
import com.melvinia.beacon.internal.ui.common.widget.BeaconDataView
import com.melvinia.beacon.internal.ui.common.widget.BeaconEmailPromptView
import com.melvinia.beacon.internal.ui.common.widget.refreshlayout.DelegatedSwipeRefreshLayout
import com.melvinia.beacon.internal.ui.common.widget.refreshlayout.ViewDelegate
import com.melvinia.beacon.internal.ui.domain.conversation.BeaconConversationActivity
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.handleUpFromSecondary
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.model.BeaconConversationPreview
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class BeaconConversationsActivity : BeaconBaseActivity() {

    companion object {
        /**
         * Intent extra read by handleRootIntent; only startAsRoot sets it, so every other entry
         * point leaves the home button enabled.
         */
        private const val SEND_MESSAGE_ACTIVITY_IS_ROOT_KEY =
            "com.melvinia.beacon.uiSEND_MESSAGE_ACTIVITY_IS_ROOT_KEY"

        fun startForResult(activity: Activity) {
            val intent = Intent(activity, BeaconConversationsActivity::class.java)
            // The result returns to the calling activity's onActivityResult under request code
            // 1005.
            activity.startActivityForResult(intent, 1005)
        }

        fun start(context: Context) {
            val intent = Intent(context, BeaconConversationsActivity::class.java)
            context.startActivity(intent)
        }

        fun startAsRoot(context: Context) {
            val intent = Intent(context, BeaconConversationsActivity::class.java)
                .putExtra(SEND_MESSAGE_ACTIVITY_IS_ROOT_KEY, true)

            context.startActivity(intent)
        }

        fun createIntent(context: Context): Intent {
            val intent = Intent(context, BeaconConversationsActivity::class.java)
            // With CLEAR_TOP, if this screen already sits in the task, the activities above it are
            // finished so that instance comes to the top instead of a second copy being stacked.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            return intent
        }
    }

    /**
     * Koin resolves the view model by the qualifier built from the destination's name, so a
     * definition registered under that same name must exist.
     */
    override val viewModel: BaseViewModel by viewModel(named(BeaconDestination.CONVERSATIONS.name))
    private val contactUsNavigator: ChatNavigator by inject()

    /**
     * These lazy lookups cache their first result, so none may be touched before setContentView in
     * onCreate.
     */
    private val dataView by lazy { findViewById<BeaconDataView>(R.id.beacon_data_view) }
    private val emailPrompt by lazy { findViewById<BeaconEmailPromptView>(R.id.beacon_email_prompt) }
    private val refreshLayout by lazy { findViewById<DelegatedSwipeRefreshLayout>(R.id.conversation_refresh_layout) }
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.beacon_data_recycler_view) }
    private val messageFab by lazy { findViewById<FloatingActionButton>(R.id.get_in_touch) }

    /**
     * Lazy so colours and stringResolver are read on first use; tapping a row calls
     * displayConversation with that row's preview.
     */
    private val conversationsAdapter: ConversationsItemDelegate by lazy {
        ConversationsItemDelegate(
            { displayConversation(it) },
            colours,
            stringResolver
        )
    }

    /**
     * Assigned only in setupViews; reloadConversations and onDestroy both use it and would fail if
     * setupViews had not run.
     */
    private lateinit var moreItemsScrollListener: InfiniteScrollListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_conversations)

        refreshNavigation()

        setupViews()
        handleRootIntent()
        emailPrompt.setListener { authAction ->
            viewModel.dispatch(authAction)
        }

        // Only a fresh start triggers the first load; after recreation the retained view model is
        // expected to push its current state again.
        if (savedInstanceState == null) {
            reloadConversations()
        }
    }

    override fun onDestroy() {
        // Detaching the listener stops it from dispatching page loads into a destroyed activity.
        recyclerView.removeOnScrollListener(moreItemsScrollListener)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            Activity.RESULT_OK ->
                when (requestCode) {
                    // Only a successful result with request code 100 reloads; any other code or
                    // result just goes on to super.
                    100 ->
                        reloadConversations()
                }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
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
    }

    private fun handleRootIntent() {
        val isRoot = intent.getBooleanExtra(SEND_MESSAGE_ACTIVITY_IS_ROOT_KEY, false)
        // When started as root, the up button is disabled because there is no screen of this flow
        // to return to.
        if (isRoot) disableHomeButton()
    }

    /**
     * The order matters: the old rows are cleared, the scroll listener is re-enabled in case the
     * last page had disabled it, and then Reset asks the view model to start again from the first
     * page. Pull-to-refresh, error retry and the activity result all reload this way.
     */
    private fun reloadConversations() {
        conversationsAdapter.clearItems()
        moreItemsScrollListener.enable()
        viewModel.dispatch(PagingCommand.Reset)
    }

    private fun showLoadingState() {
        // During a pull-to-refresh the swipe spinner already shows progress, so the full loading
        // view is skipped.
        if (!refreshLayout.isRefreshing) dataView.showLoading()
        emailPrompt.hide()
    }

    private fun showEmailPrompt() {
        emailPrompt.show()
        dataView.hide()
    }

    private fun setupViews() {

        refreshLayout.apply {
            setOnRefreshListener {
                reloadConversations()
            }
            // The refresh layout asks this delegate whether its content can still scroll up; the
            // answer comes from the data view rather than the layout's direct child.
            setViewDelegate(object : ViewDelegate {
                override fun canScrollUp(): Boolean {
                    return dataView.canScroll()
                }
            })
            setColorSchemeColors(primaryColor)
        }

        dataView.bindAdapter(conversationsAdapter)

        // The cast assumes the layout gives this RecyclerView a LinearLayoutManager; any other
        // manager throws ClassCastException here.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager

        moreItemsScrollListener =
            object : InfiniteScrollListener(layoutManager) {
                override fun onLoadMore(
                    page: Int,
                    totalItemsCount: Int,
                    view: RecyclerView
                ) {
                    // The listener picks the page number; the answer arrives in renderState as
                    // MoreConversations or, on failure, GenericError.
                    viewModel.dispatch(PagingCommand.LoadPage(page))
                }
            }

        recyclerView.addOnScrollListener(moreItemsScrollListener)

        messageFab.setOnClickListener {
            contactUsNavigator.openChooser(this, false)
        }

        messageFab.applyBeaconColor(colours)
    }

    override fun renderEvent(effect: ViewEffect) {
    }

    /**
     * Conversations replaces the whole list, MoreConversations appends to it, Empty shows the
     * empty view and ErrorState replaces everything with a retryable error.
     */
    override fun renderState(state: ViewState) {
        // Loading asks for the email, Refreshing and Idle report a missing or invalid email, Loaded
        // shows the load-more footer and GenericError reports a failed page.
        when (state) {

            is ConversationListEvent.Conversations -> renderConversations(state)

            is ConversationListEvent.Empty -> renderEmpty(state)

            is ConversationListEvent.MoreConversations -> showMoreConversations(state)

            is ConversationListEvent.Loading -> showEmailPrompt()

            is ConversationListEvent.Refreshing -> showMissingEmail()

            is ConversationListEvent.Idle -> showInvalidEmail()

            is ViewState.Loading -> showLoadingState()

            is ViewState.Loaded -> showLoadingMore()

            is ViewState.GenericError -> showLoadMoreError()

            is ViewState.ErrorState -> showLoadError(state)
        }
    }

    override fun initViews() {
        // Also called from renderConversations, so the title is set again whenever a first page
        // arrives.
        title = stringResolver.getPreviousMessagesLabel()
    }

    private fun showInvalidEmail() {
        emailPrompt.renderInvalidEmail()
    }

    private fun showLoadError(state: ViewState.ErrorState) {
        // A full load error stops the refresh spinner, drops the keyboard and prompt, and hides
        // the FAB; its retry action runs a complete reload.
        refreshLayout.isRefreshing = false
        emailPrompt.hideKeyboard()
        emailPrompt.hide()
        dataView.showError(state) { reloadConversations() }
        messageFab.hide()
    }

    private fun showMoreConversations(state: ConversationListEvent.MoreConversations) {
        conversationsAdapter.hideLoadingMore()
        // The listener is reset so it can fire for the next page. For example, when hasMorePages
        // is false it is disabled and scrolling to the end dispatches nothing until a reload
        // re-enables it.
        moreItemsScrollListener.reset()
        if (!state.hasMorePages) {
            moreItemsScrollListener.disable()
        }
        conversationsAdapter.addItems(state.convos)
    }

    private fun renderEmpty(state: ConversationListEvent.Empty) {
        dataView.showEmpty(
            stringResolver.getNothingFoundMessage(),
            stringResolver.getNoPreviousMessagesError()
        )

        // docsEnabled true hides the FAB; false shows it.
        setMessageFabHidden(state.docsEnabled)
    }

    private fun renderConversations(state: ConversationListEvent.Conversations) {
        initViews()
        refreshLayout.isRefreshing = false
        emailPrompt.hide()
        val dataRecyclerView = dataView.recyclerView
        dataRecyclerView.show()
        // Clearing before adding means a repeated Conversations state replaces the rows instead of
        // duplicating them.
        conversationsAdapter.clearItems()
        if (!state.hasMorePages) {
            moreItemsScrollListener.disable()
        }

        // The big spacing dimension, converted to pixels, is applied evenly on all four sides of
        // the list.
        val p = dataRecyclerView.resources.getDimensionPixelSize(R.dimen.hs_beacon_material_spacing_big)
        dataRecyclerView.setPadding(p, p, p, p)

        conversationsAdapter.addItems(state.convos)
        dataView.showList()

        // The layout animation replays each time a first page is rendered.
        recyclerView.scheduleLayoutAnimation()
        setMessageFabHidden(state.docsEnabled)
    }

    private fun showMissingEmail() {
        emailPrompt.renderMissingEmail()
    }

    private fun showLoadMoreError() {
        // A failed page keeps the rows already loaded. It only removes the loading footer and
        // resets the listener, so scrolling again retries the load.
        conversationsAdapter.hideLoadingMore()
        moreItemsScrollListener.reset()

        recyclerView.snack(getString(R.string.hs_beacon_error_loading_more))
    }

    private fun displayConversation(conversation: BeaconConversationPreview) {
        BeaconConversationActivity.start(this, conversation)
    }

    private fun setMessageFabHidden(hidden: Boolean) {
        if (hidden) {
            messageFab.hide()
        } else {
            messageFab.show()
        }
    }

    /**
     * Loaded shows the footer at the end of the list while the next page is fetched.
     */
    private fun showLoadingMore() {
        conversationsAdapter.showLoadingMore()
    }
}
