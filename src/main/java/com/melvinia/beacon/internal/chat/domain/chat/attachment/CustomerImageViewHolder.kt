/*
 * Binds a customer's image attachment into a chat row. It sets the image's accessibility text and
 * clipping, starts loading the local file, then styles the row by upload status. Images load
 * through ImageViewLoader, either as a GIF or as a still image, and the row is shown only from the
 * loader's completion callback. A failed status gives the row three things: a tap that reports the
 * event to attachmentUploadFailsListener, an error line and a failed bubble background. Any other
 * status clears all three, so a recycled holder keeps nothing from its previous event.
 */
package com.melvinia.beacon.internal.chat.domain.chat.attachment

import android.net.Uri
import android.view.View
import androidx.core.content.ContextCompat
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.core.chat.events.image.ImageViewLoader
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.ui.common.BeaconStringResolver
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import android.widget.ImageView
import android.widget.TextView
import android.view.ViewGroup
import org.koin.core.inject

/**
 * Takes the row's inflated view and a callback that runs with the bound event when a failed upload
 * is tapped.
 */
internal class CustomerImageViewHolder(
    val containerView: View,
    val attachmentUploadFailsListener: (ChatMediaUi) -> Unit
) : BaseChatViewHolder<ChatMediaUi>(containerView),
    BeaconKoinComponent {

    /**
     * Koin resolves this lazily on first use, which happens only when a failure is shown.
     */
    private val stringResolver: BeaconStringResolver by inject()

    override fun bind(event: ChatMediaUi) {
        // One lookup of the image view serves both assignments; clipping to the outline lets the
        // view's background shape cut off the image corners.
        with(chatItemImage) {
            clipToOutline = true
            contentDescription = event.name
        }

        // The load starts before the status styling, and its completion may arrive after bind
        // returns, which is when the item is shown.
        loadLocalImage(event)

        when (event.status) {
            ChatEventStatus.failed -> bindFailed(event)
            else -> bindSent(event)
        }
    }

    private fun bindSent(event: ChatMediaUi) {
        chatItemStatusText.hide()
        chatItemRootContainer.setOnClickListener(null)
        resetBubble(event)
    }

    private fun resetBubble(ui: ChatMediaUi) {
        // A sent image has no bubble background, as inflated; a failed one set on an earlier bind
        // is removed.
        chatItemBubble.background = null
        // Both lambdas are empty, so only the container setup applies and neither author case sets
        // a background.
        chatItemRootContainer.setupViewDependingOnPreviousMessage(ui.isPreviousMessageFromSameAuthor, {}, {})
    }

    /**
     * The click listener set here is cleared in bindSent, so a recycled view drops it once the
     * attachment succeeds.
     */
    private fun bindFailed(event: ChatMediaUi) {
        // Tapping a failed attachment lets the listener handle the failed upload
        chatItemRootContainer.setOnClickListener {
            // Captures this bind's event; a later bind of the same view replaces the listener.
            attachmentUploadFailsListener(event)
        }

        showStatusText()
        styleBubble(event)
    }

    private fun styleBubble(ui: ChatMediaUi) {
        // The first lambda sets the normal failed background and the second the initial one;
        // setupViewDependingOnPreviousMessage picks between them from
        // isPreviousMessageFromSameAuthor.
        chatItemRootContainer.setupViewDependingOnPreviousMessage(ui.isPreviousMessageFromSameAuthor, {
            chatItemBubble.background =
                ContextCompat.getDrawable(
                    chatItemRootContainer.context,
                    R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg
                )
        }, {
            chatItemBubble.background =
                ContextCompat.getDrawable(
                    chatItemRootContainer.context,
                    R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg
                )
        })
    }

    private fun showStatusText() {
        chatItemStatusText.apply {
            // The text is set before the view is made visible, so the line never appears with an
            // earlier string.
            text = stringResolver.getAttachmentUploadError()
            show()
        }
    }

    private fun loadLocalImage(ui: ChatMediaUi) {
        // Without a localUri nothing is loaded, and nothing in this holder shows the item.
        ui.localUri?.let { uri -> loadImage(ui, uri) }
    }

    private fun loadImage(
        ui: ChatMediaUi,
        uri: Uri
    ) {
        val imageView = chatItemImage

        // The item stays hidden until its image has been loaded
        if (ui.isGif()) {
            ImageViewLoader(imageView).loadGif(uri) {
                itemView.show()
            }
        } else {
            ImageViewLoader(imageView).loadImage(uri) {
                itemView.show()
            }
        }
    }
}

// The views of the layout this holder inflates (see ChatViewHolderFactory), looked up by id.
private val CustomerImageViewHolder.chatItemImage: ImageView get() = containerView.findViewById(R.id.chatItemImage)
/**
 * Each access runs findViewById again, so code that uses a view several times, as bind and
 * loadImage do, reads it once into a scope or a local.
 */
private val CustomerImageViewHolder.chatItemRootContainer: ViewGroup get() = containerView.findViewById(R.id.chatItemRootContainer)
private val CustomerImageViewHolder.chatItemStatusText: TextView get() = containerView.findViewById(R.id.chatItemStatusText)
private val CustomerImageViewHolder.chatItemBubble: View get() = containerView.findViewById(R.id.chatItemBubble)
