/*
 * Shows a conversation's messages as rows of a paging list built on LoadMoreAdapter, which starts
 * with loadingMore set to true and ignores row taps. createItemViewHolder inflates each row and
 * hands it to ConversationViewHolder. bind fills a row in fixed steps: the "received" notice, the
 * sender chosen by author kind, a relative date, an HTML body and one tappable chip per
 * attachment. Chip taps reach attachmentClick together with the conversationId given to the
 * adapter.
 */
package com.melvinia.beacon.internal.ui.domain.conversation

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.ProgressState
import com.melvinia.beacon.internal.ui.common.paging.LoadMoreAdapter
import com.melvinia.beacon.internal.ui.common.widget.BeaconAvatarView
import com.melvinia.beacon.internal.ui.extensions.formatTextAsHtmlWithImages
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.relativeTime
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.model.BeaconAttachment
import com.melvinia.beacon.internal.ui.model.BeaconThreadAuthor
import com.melvinia.beacon.internal.ui.model.BeaconThreadUI
import com.melvinia.beacon.ui.R

/**
 * conversationId, attachmentClick and stringResolver are only kept here so that each new view
 * holder gets them.
 */
internal class ConversationItem(
    private val conversationId: String,
    private val attachmentClick: (BeaconAttachment, String) -> Unit,
    beaconColours: ProgressState,
    private val stringResolver: BeaconStrings
) : LoadMoreAdapter<BeaconThreadUI>(
    itemClick = {},
    loadingMore = true,
    beaconColours = beaconColours
) {

    override fun getItemLayout(): Int = R.layout.hs_beacon_view_conversation_item

    override fun createItemViewHolder(parent: ViewGroup): BindableViewHolder<BeaconThreadUI> {
        // attachToRoot is false because the list attaches the row itself when it is shown.
        val view = LayoutInflater.from(parent.context)
            .inflate(getItemLayout(), parent, false)

        return ConversationViewHolder(
            view,
            attachmentClick,
            conversationId,
            stringResolver
        )
    }

    // Views are looked up once when the holder is built and reused each time the row is bound
    // again, so bind must set or hide every view on each call.
    class ConversationViewHolder(
        view: View,
        private val attachmentClick: (BeaconAttachment, String) -> Unit,
        private val conversationId: String,
        private val stringResolver: BeaconStrings
    ) : BindableViewHolder<BeaconThreadUI>(view) {
        private val ownerImage: BeaconAvatarView = view.findViewById(R.id.conversation_owner_image)
        private val ownerLabel: TextView = view.findViewById(R.id.conversation_owner_label)
        private val messagedReceived: TextView = view.findViewById(R.id.conversation_thread_sent)
        private val threadDate: TextView = view.findViewById(R.id.conversation_thread_date)
        private val threadBody: TextView = view.findViewById(R.id.conversation_thread_body)
        private val attachmentsContainer: LinearLayout = view.findViewById(R.id.conversation_attachments)

        /**
         * bindSender always writes the notice text first, and the author branch then decides
         * whether it is visible: Self shows it only on the row at position 0, while Customer and
         * Unknown hide it. Unknown also hides the avatar and name.
         */
        override fun bind(
            thread: BeaconThreadUI,
            itemClick: (BeaconThreadUI) -> Unit
        ) {
            bindSender()
            when (val author = thread.author) {
                is BeaconThreadAuthor.Self -> {
                    bindOwner(isFirstItem(adapterPosition))
                }
                is BeaconThreadAuthor.Customer -> {
                    bindCustomer(author)
                }
                is BeaconThreadAuthor.Unknown -> hideOwner()
            }
            bindThreadDate(thread.createdAt)
            bindBody(thread.body)
            bindAttachments(thread.attachments, attachmentClick, conversationId)
        }

        /**
         * Gets adapterPosition from bind, so only the row currently at position 0 counts as first.
         */
        private fun isFirstItem(adapterPosition: Int) = adapterPosition == 0

        private fun bindSender() {
            val text = stringResolver.receivedLabel() + " " + stringResolver.waitingForAnswerLabel()
            messagedReceived.text = SpannableStringBuilder(text).apply {
                // Only the received label is bold: if it has 8 characters, the bold span covers
                // indices 0 until 8, and the space and the waiting label stay regular.
                setSpan(StyleSpan(Typeface.BOLD), 0, stringResolver.receivedLabel().length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            }
        }

        private fun hideOwner() {
            messagedReceived.hide()
            ownerImage.hide()
            ownerLabel.hide()
        }

        /**
         * isPriorityThread holds the isFirstItem result, so only your own message in the first row
         * shows the notice.
         */
        private fun bindOwner(isPriorityThread: Boolean) {
            ownerImage.hide()
            ownerLabel.text = stringResolver.youLabel()
            ownerLabel.show()
            if (isPriorityThread) {
                messagedReceived.show()
            } else {
                messagedReceived.hide()
            }
        }

        /**
         * The avatar shows the author's image or initials through renderOrInitials. A null name
         * hides the label, so a reused row never keeps an earlier sender's name.
         */
        private fun bindCustomer(author: BeaconThreadAuthor.Customer) {
            messagedReceived.hide()
            ownerImage.renderOrInitials(author.initials, author.image)
            ownerImage.show()
            val name = author.name
            if (name != null) {
                ownerLabel.text = name
                ownerLabel.show()
            } else {
                ownerLabel.hide()
            }
        }

        /**
         * An empty body hides the view. Otherwise the raw text is set before
         * formatTextAsHtmlWithImages runs on the view, and LinkMovementMethod lets links in it be
         * tapped.
         */
        private fun bindBody(body: String) {
            if (body.isEmpty()) {
                threadBody.hide()
            } else {
                threadBody.text = body
                threadBody.movementMethod = LinkMovementMethod.getInstance()
                threadBody.formatTextAsHtmlWithImages()
                threadBody.show()
            }
        }

        private fun bindThreadDate(date: String) {
            // The date string is turned into relative time, and the just-now label is passed to
            // relativeTime.
            threadDate.text =
                date.relativeTime(stringResolver.justNowLabel())
        }

        private fun bindAttachments(
            attachments: List<BeaconAttachment>,
            attachmentClick: (BeaconAttachment, String) -> Unit,
            conversationId: String
        ) {
            // When there are no attachments, the container is hidden and nothing is inflated.
            if (attachments.isEmpty()) {
                attachmentsContainer.hide()

                return
            }

            // Chips left from an earlier bind of this reused row are cleared first, so they do not
            // pile up.
            attachmentsContainer.removeAllViews()
            for (attachment in attachments) {
                // Inflating with the container as parent gives the chip its layout params without
                // attaching it. The cast needs the layout's root to be an AppCompatTextView.
                val attachmentView = LayoutInflater.from(itemView.context)
                    .inflate(
                        R.layout.hs_beacon_view_conversation_attachment,
                        attachmentsContainer,
                        false
                    ) as AppCompatTextView
                attachmentView.text = attachment.filename
                // Each listener captures its own attachment, so a tap reports the file that was
                // tapped.
                attachmentView.setOnClickListener {
                    attachmentClick(attachment, conversationId)
                }
                attachmentsContainer.addView(attachmentView)
            }
            attachmentsContainer.show()
        }
    }
}
