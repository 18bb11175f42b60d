/*
 * Binds a customer's text message into a chat row: the body becomes text with clickable links,
 * then the row is styled by send status. A failed message gets an error line, a failed bubble
 * background and a tap that reports the event to failsListener through a one-second throttle. Any
 * other status hides the error, removes the tap and sets the normal bubble background. In both
 * cases the drawable follows isPreviousMessageFromSameAuthor: the normal variant when true, the
 * initial variant when false.
 */
package com.melvinia.beacon.internal.chat.domain.chat.attachment

import android.text.method.LinkMovementMethod
import android.view.View
import androidx.core.content.ContextCompat
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.internal.chat.common.widget.Throttler
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventUi
import com.melvinia.beacon.internal.ui.common.BeaconStringResolver
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.linkifyWithoutFromHtml
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import android.widget.TextView
import android.view.ViewGroup
import org.koin.core.inject

/**
 * Takes the inflated row and a callback that runs with the bound event when a failed message is
 * tapped.
 */
internal class CustomerMessageViewHolder(
    val containerView: View,
    private val failsListener: (ChatEventUi) -> Unit
) : BaseChatViewHolder<ChatEventUi>(containerView), BeaconKoinComponent {

    /**
     * Koin resolves this lazily, on its first use in bindFailed.
     */
    private val stringResolver: BeaconStringResolver by inject()

    // Ignores repeated taps on a failed message within one second
    private val clickDebouncer =
        Throttler(1000)

    /**
     * Also hides the status text and drops the retry tap, so a recycled view that showed a failure
     * loses the error line and its listener.
     */
    private fun applyBubbleBackground(isPreviousMessageFromSameAuthor: Boolean) {
        chatItemStatusText.hide()
        chatItemRootContainer.setOnClickListener(null)
        // Example: a message that follows another from the same author gets the normal bubble,
        // while an author's first message gets the initial bubble.
        val backgroundResId = if (isPreviousMessageFromSameAuthor) {
            R.drawable.hs_beacon_customer_chat_normal_bubble_bg
        } else {
            R.drawable.hs_beacon_customer_chat_intial_bubble_bg
        }
        chatItemBubble.background =
            ContextCompat.getDrawable(
                chatItemRootContainer.context,
                backgroundResId
            )
    }

    private fun bindFailed(ui: ChatEventUi) {
        chatItemRootContainer.setOnClickListener {
            // The throttler belongs to the holder rather than to the event, so its timing carries
            // over when the same view is rebound.
            clickDebouncer.runThrottled {
                failsListener(ui)
            }
        }

        chatItemStatusText.apply {
            show()
            text = stringResolver.getChatMessageFailedError()
        }

        // Uses the same mapping as applyBubbleBackground, with the failed variants of the
        // drawables.
        val backgroundResId = if (ui.isPreviousMessageFromSameAuthor) {
            R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg
        } else {
            R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg
        }
        chatItemBubble.background =
            ContextCompat.getDrawable(
                chatItemRootContainer.context,
                backgroundResId
            )
    }

    private fun bindStatus(ui: ChatEventUi) {
        // Called with only the author flag, since this holder sets the bubble background itself in
        // the branch below.
        chatItemRootContainer.setupViewDependingOnPreviousMessage(ui.isPreviousMessageFromSameAuthor)

        // Only the failed status sets a click listener; the other branch removes it, so a recycled
        // view does not keep an earlier one.
        when (ui.status) {
            ChatEventStatus.failed -> bindFailed(ui)
            else -> applyBubbleBackground(ui.isPreviousMessageFromSameAuthor)
        }
    }

    override fun bind(event: ChatEventUi) {
        chatItemMessage.apply {
            // linkifyWithoutFromHtml yields the body with link spans, and the LinkMovementMethod
            // set below makes those spans respond to taps.
            val messageWithEmbeddedLinks = event.body.linkifyWithoutFromHtml()
            text = messageWithEmbeddedLinks
            movementMethod = LinkMovementMethod.getInstance()
        }
        // Status styling runs on every bind after the text is set, so each view a failure changes
        // gets reset when the status is not failed.
        bindStatus(event)
    }

    companion object
}

// The views of the layout this holder inflates (see ChatViewHolderFactory), looked up by id.
private val CustomerMessageViewHolder.chatItemBubble: View get() = containerView.findViewById(R.id.chatItemBubble)
/**
 * Each access runs findViewById on containerView again; nothing is cached in the holder.
 */
private val CustomerMessageViewHolder.chatItemRootContainer: ViewGroup get() = containerView.findViewById(R.id.chatItemRootContainer)
private val CustomerMessageViewHolder.chatItemStatusText: TextView get() = containerView.findViewById(R.id.chatItemStatusText)
private val CustomerMessageViewHolder.chatItemMessage: TextView get() = containerView.findViewById(R.id.chatItemMessage)
