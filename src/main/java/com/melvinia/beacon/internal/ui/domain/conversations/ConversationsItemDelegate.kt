/*
 * Supplies rows for conversation previews in a load-more list. createItemViewHolder inflates one
 * row layout and wraps it in a ConversationViewHolder, whose bind runs a fixed series of render
 * steps over the preview. Several steps touch the same views, so their order matters:
 * renderLastThread hides receivedView, and renderFirstThread runs later and decides its final
 * visibility. Each step that changes visibility covers both the shown and hidden case, so a
 * recycled holder keeps no visibility from a previous item.
 */
package com.melvinia.beacon.internal.ui.domain.conversations

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.ProgressState
import com.melvinia.beacon.internal.ui.common.paging.LoadMoreAdapter
import com.melvinia.beacon.internal.ui.common.paging.LoadMoreAdapter.BindableViewHolder
import com.melvinia.beacon.internal.ui.common.widget.BeaconParticipantsView
import com.melvinia.beacon.internal.ui.extensions.fromHtml
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.relativeTime
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.model.BeaconConversationPreview
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadPreview
import com.melvinia.beacon.internal.ui.model.BeaconPreviousMessageCreatedBy
import com.melvinia.beacon.ui.R

internal class ConversationsItemDelegate(
    itemClick: (BeaconConversationPreview) -> Unit,
    beaconColours: ProgressState,
    private val stringResolver: BeaconStrings
) : LoadMoreAdapter<BeaconConversationPreview>(itemClick, false, beaconColours) {

    /**
     * The layout resource id serves both as the view type and as the layout that
     * createItemViewHolder inflates.
     */
    override fun getItemType(): Int = R.layout.hs_beacon_view_conversations_item

    override fun createItemViewHolder(parent: ViewGroup): BindableViewHolder<BeaconConversationPreview> {
        val layoutInflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because the list attaches the row itself.
        val view = layoutInflater.inflate(getItemType(), parent, false)
        return ConversationViewHolder(view, stringResolver)
    }

    class ConversationViewHolder(
        private val view: View,
        private val stringResolver: BeaconStrings
    ) : BindableViewHolder<BeaconConversationPreview>(view) {

        private val receivedView: TextView = view.findViewById(R.id.conversations_item_received)
        private val lastThreadView: TextView = view.findViewById(R.id.conversations_item_last_thread)
        private val firstThreadView: TextView = view.findViewById(R.id.conversations_item_first_thread)
        private val lastUpdatedView: TextView = view.findViewById(R.id.conversations_item_last_updated)
        private val lastUpdatedLabelView: TextView = view.findViewById(R.id.conversations_item_last_updated_label)
        private val infoLayoutView: View = view.findViewById(R.id.conversations_info_layout)
        private val totalThreadsView: TextView = view.findViewById(R.id.conversations_item_total_threads)
        private val agentsView: BeaconParticipantsView = view.findViewById(R.id.conversations_item_agents)

        private fun renderAgents(preview: BeaconConversationPreview) {
            if (preview.agents.isNotEmpty()) {
                agentsView.renderParticipants(preview.agents)
                agentsView.show()
            } else {
                agentsView.hide()
            }
        }

        /**
         * The last-thread text shows only when the thread has a creator who is not the user. A
         * missing creator or the user's own message hides it, even though renderLastThread has
         * just shown the view.
         */
        private fun renderLastThreadPreview(preview: BeaconConversationThreadPreview) {
            preview.createdBy?.run {
                when (isSelf) {
                    true -> lastThreadView.hide()
                    false -> lastThreadView.apply {
                        text = preview.preview
                        show()
                    }
                }
            } ?: lastThreadView.hide()
        }

        /**
         * Decides receivedView once the first thread's creator is known. A conversation started by
         * someone else hides it. One started by the user shows it when there is no last thread,
         * and otherwise defers to renderLastThreadReceived.
         */
        private fun renderReceivedLabel(
            by: BeaconPreviousMessageCreatedBy,
            preview: BeaconConversationPreview
        ) {
            when {
                by.isSelf && preview.lastThread == null -> receivedView.show()
                by.isSelf -> renderLastThreadReceived(preview)
                else -> receivedView.hide()
            }
        }

        private fun renderHeader() {
            val summary: SpannableStringBuilder = SpannableStringBuilder(
                stringResolver.getReceivedLabel() + " " +
                    stringResolver.getWaitingForAnswerLabel()
            )
            // Only the received label is bold, because the span runs from 0 to that label's
            // length. With an 8-character label, indices 0 to 7 are bold, and the space and
            // waiting label after them stay regular.
            summary.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                stringResolver.getReceivedLabel().length,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            receivedView.text = summary
            lastUpdatedLabelView.text = stringResolver.getLastUpdatedLabel()
        }

        private fun renderSubject(preview: BeaconConversationPreview) {
            firstThreadView.text = when {
                // A null or blank subject falls back to the first thread's preview converted from
                // HTML. If there is no first thread, it falls back to an empty string.
                preview.subject.isNullOrBlank() -> preview.firstThread?.preview?.fromHtml() ?: ""
                else -> preview.subject
            }
        }

        private fun renderLastThreadReceived(preview: BeaconConversationPreview) {
            // True when the last thread was sent by the user or has no known creator. Only a last
            // thread from someone else hides the received view.
            val showSent =
                preview.lastThread?.createdBy?.isSelf == true ||
                    preview.lastThread?.createdBy == null

            if (showSent) {
                receivedView.show()
            } else {
                receivedView.hide()
            }
        }

        private fun renderFirstThread(preview: BeaconConversationPreview) {
            preview.firstThread?.createdBy?.let {
                renderReceivedLabel(it, preview)
            } ?: receivedView.hide()
        }

        /**
         * With a last thread, this shows the info row and the last-update time, prefixed with a
         * space to separate it from its label. Without one, both the info row and the last-thread
         * text are hidden.
         */
        @SuppressLint("SetTextI18n") private fun renderLastThread(preview: BeaconConversationPreview) {
            preview.lastThread?.run {
                receivedView.hide()
                lastThreadView.show()
                infoLayoutView.show()
                renderLastThreadPreview(this)
                lastUpdatedView.text = " ${relativeTime(
                    createdAt, stringResolver.getJustNowLabel()
                )}"
            } ?: run {
                infoLayoutView.hide()
                lastThreadView.hide()
            }
        }

        /**
         * Visibility follows the same condition as the info row in renderLastThread.
         */
        private fun renderThreadCount(preview: BeaconConversationPreview) {
            if (preview.lastThread != null) {
                totalThreadsView.show()
                totalThreadsView.text = preview.threadCount.toString()
            } else {
                totalThreadsView.hide()
            }
        }

        /**
         * Example: a first thread by the user and a last thread by an agent leaves receivedView
         * hidden and shows the agent's preview text, the update time and the count. The click
         * listener is replaced on every bind, so it reports the preview currently bound.
         */
        override fun bind(
            message: BeaconConversationPreview,
            itemClick: (BeaconConversationPreview) -> Unit
        ) {
            renderHeader()
            renderSubject(message)
            renderLastThread(message)
            renderThreadCount(message)
            renderAgents(message)
            renderFirstThread(message)
            view.setOnClickListener { itemClick(message) }
        }
    }
}
