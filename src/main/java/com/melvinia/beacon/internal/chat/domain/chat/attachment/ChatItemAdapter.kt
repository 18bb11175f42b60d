/*
 * RecyclerView adapter for the chat timeline. Submitted lists go to an AsyncListDiffer, which
 * diffs them against the current list and reports the changes to this adapter. Every count, view
 * type and bind reads the differ's current list. The factory maps each item to a view type and
 * builds the holders, handing each one all five callbacks. Binding first dispatches on the item
 * class, then on the holder class.
 */
package com.melvinia.beacon.internal.chat.domain.chat.attachment

import android.net.Uri
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.chat.model.ChatEventUi
import com.melvinia.beacon.internal.chat.model.ChatItemUi
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.chat.model.ChatUnfurledMediaUi

internal class ChatItemAdapter(
    private val viewHolderFactory: ChatViewHolderFactory = ChatViewHolderFactory(),
    private val messageFailToDeliverCallback: (ChatItemUi) -> Unit,
    private val attachmentFinishedLoading: (Int) -> Unit,
    private val openAttachment: (Uri) -> Unit,
    private val onErrorOpeningAttachment: () -> Unit,
    private val attachmentUploadFailsListener: (ChatMediaUi) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The factory must map a ChatEventUi to one of these three holders. Any other pairing throws
     * here while the row is being bound.
     */
    private fun bindChatEvent(
        holder: RecyclerView.ViewHolder,
        ui: ChatEventUi,
    ) {
        when (holder) {
            is ChatEventViewHolder -> holder.bind(ui)
            is CustomerMessageViewHolder -> holder.bind(ui)
            is LineItemViewHolder -> holder.bind(ui)
            else -> throw IllegalArgumentException("Unsupported View Holder")
        }
    }

    private fun bindChatMedia(holder: RecyclerView.ViewHolder, ui: ChatMediaUi) {
        when (holder) {
            is ChatMediaViewHolder -> holder.bind(ui)
            is AgentAttachmentViewHolder -> holder.bind(ui)
            is CustomerAttachmentViewHolder -> holder.bind(ui)
            is CustomerImageViewHolder -> holder.bind(ui)
            else -> throw IllegalArgumentException("Unsupported View Holder")
        }
    }

    /**
     * Unlike the two dispatchers above, an unmatched holder is skipped without an error and keeps
     * whatever it showed before.
     */
    private fun bindUnfurledMedia(holder: RecyclerView.ViewHolder, ui: ChatUnfurledMediaUi) {
        when (holder) {
            is ChatUnfurledMediaViewHolder -> holder.bind(ui)
            is UnfurledMediaViewHolder -> holder.bind(ui)
            else -> {}
        }
    }

    /**
     * Passing this adapter lets the differ send its insert, remove, move and change notifications
     * straight to it.
     */
    private val differ: AsyncListDiffer<ChatItemUi> = AsyncListDiffer(this, ChatItemDiffCallback)

    /**
     * The diff is computed off the main thread, so the current list changes later, not during this
     * call. Passing the same list instance again is ignored, so a changed timeline must arrive as
     * a new list.
     */
    fun submitEvents(events: List<ChatItemUi>) {
        differ.submitList(events)
    }

    /**
     * Reading the current list rather than the last submitted one keeps the count in step with the
     * notifications already sent.
     */
    override fun getItemCount(): Int = differ.currentList.size

    override fun getItemViewType(position: Int): Int {
        val ui = differ.currentList[position]
        return viewHolderFactory.getViewType(ui)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // An item that is none of the three handled types is left unbound.
        val item = differ.currentList[position]

        when(item){
            is ChatEventUi -> bindChatEvent(holder, item)
            is ChatMediaUi -> bindChatMedia(holder, item)
            is ChatUnfurledMediaUi -> bindUnfurledMedia(holder,item)
            else -> {}
        }
    }

    /**
     * Every holder receives all five callbacks; the factory decides which ones each holder uses.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return viewHolderFactory.createViewHolder(
            parent,
            viewType,
            messageFailToDeliverCallback,
            attachmentFinishedLoading,
            openAttachment,
            onErrorOpeningAttachment,
            attachmentUploadFailsListener
        )
    }

    /**
     * A stateless singleton, so one instance serves every differ.
     */
    object ChatItemDiffCallback : DiffUtil.ItemCallback<ChatItemUi>() {
        // An agent typing event that gets updated in place counts as the same item
        override fun areItemsTheSame(
            oldChatEventUi: ChatItemUi,
            newChatEventUi: ChatItemUi
        ): Boolean {
            // Because && binds tighter than ||, either condition alone matches. For example, an
            // old typing event with id "a" and a new item with id "b" that is flagged as updating
            // a typing message count as one row. DiffUtil then reports a change instead of a
            // removal plus an insertion, and areContentsTheSame decides whether the row is
            // rebound.
            return oldChatEventUi.id == newChatEventUi.id ||
                oldChatEventUi.isAgentTypingEvent() && newChatEventUi.isUpdatingATypingMessage
        }

        override fun areContentsTheSame(
            oldEvent: ChatItemUi,
            newEvent: ChatItemUi
        ): Boolean = oldEvent.areContentsTheSame(newEvent)
    }
}
