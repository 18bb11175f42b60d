/*
 * Binds one chat event into a message bubble row. The row shows either an animated typing
 * indicator or linkified message text, then the author's avatar or name, then a bubble shape and
 * top margin that depend on the neighbouring messages. bind runs these steps in a fixed order:
 * content, then author, then layout. Because the layout step runs last, its avatar visibility
 * calls override the ones bindAuthor made. Views come from the extension properties at the bottom
 * of the file, and each access runs a fresh findViewById.
 */
package com.melvinia.beacon.internal.chat.domain.chat.attachment

import android.text.method.LinkMovementMethod
import android.view.View
import androidx.core.content.ContextCompat
import com.melvinia.beacon.internal.chat.extensions.applyLoopingAnimatedVectorDrawable
import com.melvinia.beacon.internal.chat.model.AuthorUi
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.ChatEventUi
import com.melvinia.beacon.internal.ui.extensions.changeMarginTop
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.invisible
import com.melvinia.beacon.internal.ui.extensions.linkifyWithoutFromHtml
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import com.melvinia.beacon.internal.ui.common.widget.BeaconAvatarView
import android.widget.ImageView
import android.widget.TextView
import android.view.ViewGroup

internal class ChatEventViewHolder(val containerView: View) :
    BaseChatViewHolder<ChatEventUi>(containerView) {

    /**
     * applyPreviousMessageLayout must stay after bindAuthor, because its show or invisible call on
     * the avatar is the one that finally sticks.
     */
    override fun bind(event: ChatEventUi) {
        // Each branch hides the other state's view, so a holder that was last bound to the other
        // state shows only one of the two.
        if (event.type == ChatEventType.isTypingMessage) {
            showLoadingDots()
        } else {
            bindMessage(event.body)
        }

        bindAuthor(event.author)
        applyPreviousMessageLayout(event)
    }

    /**
     * Sets the initial bubble drawable and makes the avatar visible again after an earlier
     * invisible call.
     */
    private fun previousMessageFromDifferentAuthor() {
        chatItemBubble.background = ContextCompat.getDrawable(
            chatItemRootContainer.context,
            R.drawable.hs_beacon_agent_chat_initial_bubble_bg
        )
        chatItemAuthorAvatar.show()
    }

    /**
     * Hides the name and makes the avatar invisible rather than hidden, so its space still keeps
     * the bubble indented. For example, true selects the middle bubble drawable and false selects
     * the normal one.
     */
    private fun applyBubbleBackground(isNextMessageFromSameAuthor: Boolean) {
        chatItemAuthorName.hide()
        chatItemAuthorAvatar.invisible()

        chatItemBubble.background = if (isNextMessageFromSameAuthor) {
            ContextCompat.getDrawable(
                chatItemRootContainer.context,
                R.drawable.hs_beacon_agent_chat_middle_bubble_bg
            )
        } else {
            ContextCompat.getDrawable(
                chatItemRootContainer.context,
                R.drawable.hs_beacon_agent_chat_normal_bubble_bg
            )
        }
    }

    private fun bindMessage(body: String) {
        chatItemLoadingDots.hide()

        chatItemMessage.show()
        chatItemMessage.text = body.linkifyWithoutFromHtml()
        // Without LinkMovementMethod, the linkified spans would render but would not react to
        // taps.
        chatItemMessage.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun showLoadingDots() {
        chatItemMessage.hide()

        val imageView =
            chatItemLoadingDots
        imageView.show()
        imageView.applyLoopingAnimatedVectorDrawable(R.drawable.hs_beacon_loading_dots)
    }

    /**
     * System authors get a name label plus initials only. Other authors get their photo or
     * initials, and the name is hidden.
     */
    private fun bindAuthor(ui: AuthorUi) {
        if (ui.isSystem()) {
            bindAuthorName(ui)
        } else {
            chatItemAuthorName.hide()
            chatItemAuthorAvatar.renderOrInitials(
                ui.initialsForDisplay(),
                ui.photo
            )
        }
    }

    private fun bindAuthorName(ui: AuthorUi) {
        // Both a null and an empty display name hide the label instead of showing a blank one.
        if (ui.displayName.isNullOrEmpty()) {
            chatItemAuthorName.hide()
        } else {
            chatItemAuthorName.show()
            chatItemAuthorName.text = ui.displayName
        }

        chatItemAuthorAvatar.renderInitials(ui.initialsForDisplay())
    }

    /**
     * A line-item previous message skips the helper: the avatar is shown and the top margin is set
     * to zero. Otherwise the helper receives the container, the same-author flag and two branches.
     */
    private fun applyPreviousMessageLayout(event: ChatEventUi) {
        if (event.isPreviousMessageLineItem) {
            chatItemAuthorAvatar.show()
            chatItemRootContainer.changeMarginTop(0f)
        } else {
            setupViewDependingOnPreviousMessage(
                chatItemRootContainer,
                event.isPreviousMessageFromSameAuthor,
                {
                    applyBubbleBackground(event.eventIsNextMessageFromSameAuthor)
                },
                ::previousMessageFromDifferentAuthor
            )
        }
    }
}

// The views of the layout this holder inflates (see ChatViewHolderFactory), looked up by id.
private val ChatEventViewHolder.chatItemBubble: View get() = containerView.findViewById(R.id.chatItemBubble)
private val ChatEventViewHolder.chatItemRootContainer: ViewGroup get() = containerView.findViewById(R.id.chatItemRootContainer)
private val ChatEventViewHolder.chatItemAuthorAvatar: BeaconAvatarView get() = containerView.findViewById(R.id.chatItemAuthorAvatar)
private val ChatEventViewHolder.chatItemAuthorName: TextView get() = containerView.findViewById(R.id.chatItemAuthorName)
private val ChatEventViewHolder.chatItemLoadingDots: ImageView get() = containerView.findViewById(R.id.chatItemLoadingDots)
private val ChatEventViewHolder.chatItemMessage: TextView get() = containerView.findViewById(R.id.chatItemMessage)
