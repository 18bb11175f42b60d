/*
 * Shows an image or GIF attachment in a chat row, with a downloading overlay, an error overlay
 * offering tap-to-retry, and the author avatar. bind resets both overlays, stores the event in
 * attachmentUi, sets the localized labels, and starts a load through ImageViewLoader. The loader's
 * callbacks switch the overlays: onStart shows downloading, onError shows retry, and onFinished
 * hides downloading. Only a finished GIF also reports layoutPosition through onFinishedLoading.
 * Label strings come from a BeaconStringResolver injected through Koin.
 */
package com.melvinia.beacon.internal.chat.domain.chat.attachment

import android.view.View
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.core.chat.events.image.ImageViewLoader
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.ui.common.BeaconStringResolver
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.invisible
import com.melvinia.beacon.internal.ui.extensions.show
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.melvinia.beacon.internal.ui.common.widget.BeaconAvatarView
import com.melvinia.beacon.ui.R
import org.koin.core.inject

/**
 * onFinishedLoading receives the layout position of a row whose GIF has finished loading. Static
 * images never call it.
 */
internal class ChatMediaViewHolder(
    val containerView: View,
    private val onFinishedLoading: (position: Int) -> Unit
) : BaseChatViewHolder<ChatMediaUi>(containerView), BeaconKoinComponent {

    private val stringResolver: BeaconStringResolver by inject()
    /**
     * Assigned in bind before anything reads it. The retry listener reads it at click time, so a
     * retry loads whatever attachment is bound at that moment.
     */
    private lateinit var attachmentUi: ChatMediaUi

    override fun bind(event: ChatMediaUi) {
        // Clips the image drawing to the view's outline, so the picture follows the shape of its
        // background.
        chatItemImage.clipToOutline = true

        // Both overlays are reset here because a reused holder may still show the previous
        // attachment's error or progress state.
        chatItemImageErrorContainer.hide()
        chatItemDownloadingContainer.hide()

        // This assignment must come before applyStrings, which reads attachmentUi.name for the
        // content description.
        attachmentUi = event

        applyStrings()

        if (event.isGif()) {
            loadGif(event.url)
        } else {
            loadImage(event.url)
        }

        bindAuthor(event)
    }

    private fun applyStrings() {
        chatItemTapToRetryText.text =
            stringResolver.tapToRetryLabel
        chatItemImageDownloadFailed.text =
            stringResolver.imageDownloadFailedError
        chatItemDownloadingText.text =
            stringResolver.imageDownloadingLabel

        chatItemImage.contentDescription = attachmentUi.name
    }

    private fun bindAuthor(event: ChatMediaUi) {
        // The helper gets the same-author flag and two branches. One leaves the avatar invisible,
        // keeping its space; the other renders the photo or initials and shows the avatar.
        setupViewDependingOnPreviousMessage(
            chatItemRootContainer,
            event.isPreviousMessageFromSameAuthor,
            {
                chatItemAuthorAvatar.invisible()
            },
            {
                chatItemAuthorAvatar.renderOrInitials(
                    event.author.initialsForDisplay(),
                    event.author.photo
                )

                chatItemAuthorAvatar.show()
            }
        )
    }

    private fun loadImage(url: String) {
        // A new loader is created on every call, including every retry.
        val loader = ImageViewLoader(chatItemImage)
        loader.loadImage(
            url,
            onError = { showRetry() },
            onFinished = { onImageLoaded(false) },
            onStart = { showDownloading() }
        )
    }

    private fun loadGif(url: String) {
        val loader = ImageViewLoader(chatItemImage)
        loader.loadGif(
            url,
            onError = { showRetry() },
            onFinished = { onImageLoaded(true) },
            onStart = { showDownloading() }
        )
    }

    /**
     * For a static image this only removes the progress overlay. A GIF also reports its position.
     */
    private fun onImageLoaded(isGif: Boolean) {
        chatItemDownloadingContainer.hide()
        if (isGif) {
            onFinishedLoading(layoutPosition)
        }
    }

    /**
     * Retry loads the bound attachment again as bind did: a GIF through loadGif.
     */
    private fun showRetry() {
        chatItemDownloadingContainer.hide()
        // setOnClickListener replaces any earlier listener, so repeated failures leave only one
        // retry action.
        chatItemTapToRetry.setOnClickListener {
            if (attachmentUi.isGif()) loadGif(attachmentUi.url) else loadImage(attachmentUi.url)
        }
        chatItemImageErrorContainer.show()
    }

    private fun showDownloading() {
        // The error overlay is hidden whenever a load starts, including a retry, so the two
        // overlays are never shown together.
        chatItemImageErrorContainer.hide()
        chatItemDownloadingContainer.show()
    }
}

// The views of the layout this holder inflates (see ChatViewHolderFactory), looked up by id.
private val ChatMediaViewHolder.chatItemImage: ImageView get() = containerView.findViewById(R.id.chatItemImage)
private val ChatMediaViewHolder.chatItemImageErrorContainer: View get() = containerView.findViewById(R.id.chatItemImageErrorContainer)
private val ChatMediaViewHolder.chatItemDownloadingContainer: View get() = containerView.findViewById(R.id.chatItemDownloadingContainer)
private val ChatMediaViewHolder.chatItemTapToRetry: View get() = containerView.findViewById(R.id.chatItemTapToRetry)
private val ChatMediaViewHolder.chatItemTapToRetryText: TextView get() = containerView.findViewById(R.id.chatItemTapToRetryText)
private val ChatMediaViewHolder.chatItemImageDownloadFailed: TextView get() = containerView.findViewById(R.id.chatItemImageDownloadFailed)
private val ChatMediaViewHolder.chatItemDownloadingText: TextView get() = containerView.findViewById(R.id.chatItemDownloadingText)
private val ChatMediaViewHolder.chatItemRootContainer: ViewGroup get() = containerView.findViewById(R.id.chatItemRootContainer)
private val ChatMediaViewHolder.chatItemAuthorAvatar: BeaconAvatarView get() = containerView.findViewById(R.id.chatItemAuthorAvatar)
