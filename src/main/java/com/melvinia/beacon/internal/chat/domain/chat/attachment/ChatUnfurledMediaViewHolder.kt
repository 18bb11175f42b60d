/*
 * Shows an unfurled link preview as an agent bubble. bind fills the title and description, then
 * styles the bubble from the neighbour flags. If the previous message is from another author, the
 * row gets the larger margin and the initial bubble. Otherwise it gets the smaller margin and
 * either the middle bubble, when the next message has the same author, or the normal bubble.
 */
package com.melvinia.beacon.internal.chat.domain.chat.attachment

import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.melvinia.beacon.internal.chat.model.ChatUnfurledMediaUi
import com.melvinia.beacon.ui.R

internal class ChatUnfurledMediaViewHolder(val containerView: View) :
    BaseChatViewHolder<ChatUnfurledMediaUi>(containerView) {

    /**
     * Reached only for rows that continue a group, so it chooses between the middle and normal
     * shapes.
     */
    private fun setBubbleBackground(
        isNextFromSameAuthor: Boolean,
    ) {
        containerView.findViewById<FrameLayout>(R.id.chatItemBubble).let {
            if (isNextFromSameAuthor) {
                it.background = ContextCompat.getDrawable(
                    containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).context,
                    R.drawable.hs_beacon_agent_chat_middle_bubble_bg
                )
            } else {
                it.background = ContextCompat.getDrawable(
                    containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).context,
                    R.drawable.hs_beacon_agent_chat_normal_bubble_bg
                )
            }
        }
    }

    /**
     * For example, if both neighbours are from the same author, the row gets 6f and the middle
     * bubble. If the previous one is from another author, it gets 16f and the initial bubble
     * whatever the next flag says.
     */
    private fun updateBubbleStyle(
        isPreviousFromSameAuthor: Boolean,
        isNextFromSameAuthor: Boolean,
    ) {
        setupViewDependingOnPreviousMessage(
            containerView.findViewById(R.id.chatItemRootContainer),
            isPreviousFromSameAuthor,
            { setBubbleBackground(isNextFromSameAuthor) },
            {
                containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background =
                    ContextCompat.getDrawable(
                        containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).context,
                        R.drawable.hs_beacon_agent_chat_initial_bubble_bg
                    )
            },
        )
    }
    /**
     * Holders are recycled, so every bind overwrites both texts and the bubble style so nothing is
     * left over from an earlier item.
     */
    override fun bind(event: ChatUnfurledMediaUi) {
        containerView.findViewById<AppCompatTextView>(R.id.chatItemUnfurledTitle).let {
            it.text = event.title
        }

        containerView.findViewById<AppCompatTextView>(R.id.chatItemUnfurledDescription).let {
            it.text = event.description
        }

        updateBubbleStyle(
            event.isPreviousMessageFromSameAuthor,
            event.isNextMessageFromSameAuthor
        )
    }
}
