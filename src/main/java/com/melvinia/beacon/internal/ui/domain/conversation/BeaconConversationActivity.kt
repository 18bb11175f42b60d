/*
 * Shows one conversation and talks to its view model only by dispatching commands and rendering
 * the states that come back. loadConversation clears the threads and dispatches GetConversation;
 * ShowConversation replaces the list, and later pages come from the scroll listener, whose
 * onLoadMore dispatches GetMoreConversationThreads. The Loaded, MoreThreads and GenericError
 * states show or hide the adapter's loading-more row and tell the listener, through reset() or
 * disable(), whether it may ask again. A sent reply reloads the threads and marks this screen's
 * result RESULT_OK for whoever started it.
 */
package com.melvinia.beacon.internal.ui.domain.conversation

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.melvinia.beacon.action.model.AttachmentAction
import com.melvinia.beacon.action.model.AttachmentsViewState
import com.melvinia.beacon.action.model.ConversationCommand
import com.melvinia.beacon.action.model.ConversationEvent
import com.melvinia.beacon.data.store.BaseViewModel
import com.melvinia.beacon.data.store.ViewEffect
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.destination.BeaconDestination
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.paging.InfiniteScrollListener
import com.melvinia.beacon.internal.ui.common.widget.BeaconDataView
import com.melvinia.beacon.internal.ui.domain.conversation.reply.BeaconComposeReplyActivity
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.handleUpFromSecondary
import com.melvinia.beacon.internal.ui.extensions.openFile
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.model.BeaconAttachment
import com.melvinia.beacon.internal.ui.model.BeaconConversationPreview
import com.melvinia.beacon.internal.ui.model.BeaconConversationReplyNotification
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

/**
 * One conversation: its threads, newest first and paged, with their attachments (a tap downloads
 * the file and opens it), and a reply button that opens the reply sheet.
 */
internal class BeaconConversationActivity : BeaconBaseActivity() {

    companion object {
        private const val EXTRA_CONVERSATION_ID = "com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID"

        /** Opened for result 100: the list reloads when a reply was sent (RESULT_OK). */
        fun start(activity: Activity, preview: BeaconConversationPreview) {
            // preview.id is the conversation id the screen reads back from EXTRA_CONVERSATION_ID.
            activity.startActivityForResult(intent(activity, preview.id), 100)
        }

        /**
         * The intent a reply notification opens (the notification wraps it in its pending intent).
         */
        fun createIntent(context: Context, notification: BeaconConversationReplyNotification): Intent =
            intent(context, notification.conversationId)

        /**
         * Both entry points build this same intent, so opening from the list or from a
         * notification gives the same screen.
         */
        private fun intent(context: Context, conversationId: String) =
            Intent(context, BeaconConversationActivity::class.java)
                .putExtra(EXTRA_CONVERSATION_ID, conversationId)
    }

    /**
     * Looked up by the CONVERSATION destination name; every command and attachment action below is
     * dispatched to it.
     */
    override val viewModel: BaseViewModel by viewModel(named(BeaconDestination.CONVERSATION.name))

    /**
     * These lazy lookups run on first use, so they must not be read before setContentView, or they
     * would cache a missing view.
     */
    private val dataView by lazy { findViewById<BeaconDataView>(R.id.beacon_data_view) }
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.beacon_data_recycler_view) }
    private val replyFab by lazy { findViewById<FloatingActionButton>(R.id.conversation_reply) }

    /**
     * A missing extra becomes an empty id, which is still dispatched as is.
     */
    private val conversationId by lazy { intent.getStringExtra(EXTRA_CONVERSATION_ID).orEmpty() }

    /**
     * Built lazily, so conversationId, colours and stringResolver are read on first use in
     * onCreate; the adapter calls the lambda with an attachment and a conversation id.
     */
    private val threadsAdapter by lazy {
        ConversationItem(conversationId, { attachment, id -> downloadAttachment(attachment, id) }, colours, stringResolver)
    }

    /**
     * Set in onCreate; loadConversation, onDestroy and renderState all use it, so none of them may
     * run before onCreate.
     */
    private lateinit var moreThreadsScrollListener: InfiniteScrollListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_conversation)
        refreshNavigation()

        dataView.bindAdapter(threadsAdapter)
        // The cast requires the recycler view to already have a LinearLayoutManager at this point.
        moreThreadsScrollListener =
            object : InfiniteScrollListener(recyclerView.layoutManager as LinearLayoutManager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                    // For example, with 20 threads shown and the last visible at position 17, 17 +
                    // 3 is not below 20, so page 2 is dispatched.
                    viewModel.dispatch(ConversationCommand.GetMoreConversationThreads(conversationId, page))
                }
            }
        recyclerView.addOnScrollListener(moreThreadsScrollListener)

        // BeaconComposeReplyActivity sends its result back to onActivityResult below under its own
        // request code.
        replyFab.setOnClickListener { BeaconComposeReplyActivity.start(this, conversationId) }
        replyFab.applyBeaconColor(colours)

        // Only a fresh start dispatches GetConversation; a recreated activity with saved state
        // does not load again here.
        if (savedInstanceState == null) {
            loadConversation()
        }
    }

    override fun onDestroy() {
        // Removed so the listener no longer calls onLoadMore for a screen that is going away.
        recyclerView.removeOnScrollListener(moreThreadsScrollListener)
        super.onDestroy()
    }

    override fun initViews() {
        // The title is the conversation's, set when it arrives.
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // This menu holds menu_close, handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow goes through handleUpFromSecondary rather than the
                // default up handling.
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A sent reply is a new thread; the reply sheet closing also changes the draft.
        if (requestCode == BeaconComposeReplyActivity.getRequestCode() && resultCode == Activity.RESULT_OK) {
            // The snack comes first; the result stays RESULT_OK from here on, and the reload then
            // clears and fetches all threads again.
            recyclerView.snack(stringResolver.getReplySentMessage())
            setResult(Activity.RESULT_OK)
            loadConversation()
        }
    }

    /**
     * View effects are ignored here; all feedback comes through renderState.
     */
    override fun renderEvent(event: ViewEffect) {
    }

    override fun renderState(state: ViewState) {
        // Any state not listed falls through and changes nothing.
        when (state) {
            is ConversationEvent.ShowConversation -> showConversation(state)
            is ConversationEvent.MoreThreads -> showMoreThreads(state)
            is AttachmentsViewState.DownloadingThreadAttachment ->
                recyclerView.snack(stringResolver.getDownloadingAttachmentMessage(state.attachment.filename))
            is AttachmentsViewState.DownloadedThreadAttachment -> openFile(state.downloadedFile) { showOpenError(it) }
            is AttachmentsViewState.DownloadingError -> recyclerView.snack(stringResolver.getAttachmentErrorMessage())
            is ViewState.Loading -> dataView.showLoading()
            is ViewState.Loaded -> threadsAdapter.showLoadingMore()
            is ViewState.GenericError -> {
                // A failed page keeps the threads shown; scrolling again retries it.
                threadsAdapter.hideLoadingMore()
                // reset, not enable: itemCountAtLoad still equals the row count, so with 20 rows
                // and page 2 failed, the next scroll finds 20 not above 20 and asks page 2 again.
                moreThreadsScrollListener.reset()
                recyclerView.snack(stringResolver.getErrorLoadingMoreMessage())
            }
            is ViewState.ErrorState -> dataView.showError(state) { loadConversation() }
        }
    }

    private fun loadConversation() {
        // Clearing first means stale threads are not shown while the new load runs.
        threadsAdapter.clearItems()
        // enable undoes a disable left from an earlier last page and clears any pending load, so
        // paging works again after the reload.
        moreThreadsScrollListener.enable()
        viewModel.dispatch(ConversationCommand.GetConversation(conversationId))
    }

    private fun showConversation(state: ConversationEvent.ShowConversation) {
        val conversation = state.conversation
        title = conversation.toolbarTitle
        // Cleared again because ShowConversation replaces every thread, even if rows were added
        // since loadConversation.
        threadsAdapter.clearItems()
        threadsAdapter.addItems(conversation.threads)
        // With a single page the listener is disabled at once, so no page 2 is ever asked.
        if (!conversation.hasMore) {
            moreThreadsScrollListener.disable()
        }
        dataView.showList()
    }

    private fun showMoreThreads(state: ConversationEvent.MoreThreads) {
        // The loading row goes before the new threads are added; reset lets the next scroll ask
        // for a further page.
        threadsAdapter.hideLoadingMore()
        moreThreadsScrollListener.reset()
        // For example, page 3 of 3 arrives with hasMoreThreads false: disable makes every later
        // onScrolled return before asking.
        if (!state.hasMoreThreads) {
            moreThreadsScrollListener.disable()
        }
        threadsAdapter.addItems(state.threads)
    }

    private fun downloadAttachment(attachment: BeaconAttachment, conversationId: String) {
        // The conversationId parameter, passed in by the adapter, shadows the field; the
        // download's progress comes back as the Downloading, Downloaded or DownloadingError states
        // handled in renderState.
        viewModel.dispatch(AttachmentAction.DownloadThreadAttachment(conversationId, attachment))
    }

    private fun showOpenError(exception: Exception) {
        // openFile hands its failure here: ActivityNotFoundException means no app could open the
        // file, and any other exception gets the generic message.
        val message = if (exception is ActivityNotFoundException) {
            stringResolver.getOpenActivityNotFoundError()
        } else {
            stringResolver.getOpenUnknownError()
        }
        recyclerView.snack(message)
    }
}
