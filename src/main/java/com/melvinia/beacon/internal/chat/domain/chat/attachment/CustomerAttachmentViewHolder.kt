/*
 * Binds a customer's attachment message in the chat list, giving it either a failed-upload look or
 * an openable look based on the event's status. bind sets the name, then bindFailed or bindNormal
 * sets the click handlers, the name color, the status line and the bubble background. Both bubble
 * helpers hand the author-continuity flag to setupViewDependingOnPreviousMessage, which picks one
 * of two drawables. Tapping a normal attachment opens its local Uri if it has one. Otherwise it
 * downloads the file into the app cache dir through the injected downloader and opens it, keeping
 * the name disabled while the download runs.
 */
package com.melvinia.beacon.internal.chat.domain.chat.attachment

import android.net.Uri
import android.view.View
import androidx.core.content.ContextCompat
import com.melvinia.beacon.attachment.AttachmentDownloader
import com.melvinia.beacon.attachment.DownloadCallback
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import android.widget.TextView
import android.view.ViewGroup
import java.io.File
import org.koin.core.inject

/**
 * The three callbacks are how the holder reports out: a Uri ready to open, a failed download, and
 * a tap on an item whose upload failed.
 */
internal class CustomerAttachmentViewHolder(
    val containerView: View,
    val onOpenAttachment: (Uri) -> Unit,
    val onErrorOpeningAttachment: () -> Unit,
    val attachmentUploadFailsListener: (ChatMediaUi) -> Unit
) : BaseChatViewHolder<ChatMediaUi>(containerView), BeaconKoinComponent {

    /**
     * Both services come from Koin's lazy inject delegate, so they are resolved on first use
     * rather than at construction.
     */
    private val attachmentsService: AttachmentDownloader by inject()
    private val stringResolver: BeaconStrings by inject()

    override fun bind(event: ChatMediaUi) {
        attachmentName.text = event.name
        // Only the failed status takes the failed path; every other status binds as a normal,
        // openable attachment.
        when (event.status) {
            ChatEventStatus.failed -> bindFailed(event)
            else -> bindNormal(event)
        }
    }

    private fun bindFailed(chatEvent: ChatMediaUi) {
        // The row and the name both pass the same event to attachmentUploadFailsListener, so a tap
        // anywhere on the item reaches it.
        chatItemRootContainer.setOnClickListener {
            attachmentUploadFailsListener(chatEvent)
        }
        attachmentName.setOnClickListener { attachmentUploadFailsListener(chatEvent) }
        // bindNormal sets the link color back, which matters because a recycled view may have been
        // failed before.
        attachmentName.setTextColor(
            ContextCompat.getColor(
                chatItemRootContainer.context,
                R.color.hs_beacon_chat_end_text_header_color
            )
        )

        showStatus()
        applyFailedBubble(chatEvent)
    }

    private fun showStatus() {
        chatItemStatusText.text = stringResolver.attachmentUploadFailed()
        chatItemStatusText.show()
    }

    private fun applyFailedBubble(chatEvent: ChatMediaUi) {
        // The same-author flag decides which lambda runs, so consecutive messages get the
        // normal-shaped failed bubble instead of the initial one.
        setupViewDependingOnPreviousMessage(
            chatItemRootContainer,
            chatEvent.isPreviousMessageFromSameAuthor,
            onPrevious = {
                chatItemBubble.background =
                    ContextCompat.getDrawable(
                        chatItemRootContainer.context,
                        R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg
                    )
            },
            onFirst = {
                chatItemBubble.background =
                    ContextCompat.getDrawable(
                        chatItemRootContainer.context,
                        R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg
                    )
            }
        )
    }

    private fun bindNormal(chatEvent: ChatMediaUi) {
        // The status text and the row's tap are only for failed uploads, so they are dropped again
        // when a recycled view shows a normal event.
        chatItemStatusText.hide()
        chatItemRootContainer.setOnClickListener(null)
        attachmentName.setOnClickListener {
            openAttachment(chatEvent)
        }
        attachmentName.setTextColor(
            ContextCompat.getColor(
                chatItemRootContainer.context,
                R.color.hs_beacon_text_link_color
            )
        )

        applyNormalBubble(chatEvent)
    }

    private fun openAttachment(chatEvent: ChatMediaUi) {
        // Copying the property into a local lets the null check smart-cast it to a non-null Uri.
        val localUri = chatEvent.localUri

        if (localUri != null) {
            onOpenAttachment(localUri)
        } else {
            downloadAttachment(chatEvent)
        }
    }

    // Fetches the attachment into the cache dir and opens it once it is there
    private fun downloadAttachment(chatEvent: ChatMediaUi) {
        // The cache dir comes from the application context, not the view's context, and the
        // event's name and url go along with it.
        attachmentsService.download(
            itemView.context.applicationContext.cacheDir,
            chatEvent.name,
            chatEvent.url,
            object : DownloadCallback {
                override fun onStart() {
                    with(attachmentName) {
                        // A disabled view does not perform clicks, so a second tap cannot start
                        // another download while this one runs.
                        isEnabled = false
                    }
                }

                override fun onSuccess(downloadedFile: File) {
                    with(attachmentName) {
                        // The name is enabled again on success and on error alike, so it stays
                        // tappable after either outcome.
                        isEnabled = true
                    }
                    // Uri.fromFile yields a file-scheme Uri for the downloaded file.
                    onOpenAttachment(Uri.fromFile(downloadedFile))
                }

                override fun onError(throwable: Throwable) {
                    with(attachmentName) {
                        isEnabled = true
                    }
                    onErrorOpeningAttachment()
                }
            }
        )
    }

    /**
     * This mirrors applyFailedBubble, with the normal drawables in place of the failed ones.
     */
    private fun applyNormalBubble(chatEvent: ChatMediaUi) {
        setupViewDependingOnPreviousMessage(
            chatItemRootContainer,
            chatEvent.isPreviousMessageFromSameAuthor,
            onPrevious = {
                chatItemBubble.background =
                    ContextCompat.getDrawable(
                        chatItemRootContainer.context,
                        R.drawable.hs_beacon_customer_chat_normal_bubble_bg
                    )
            },
            onFirst = {
                chatItemBubble.background =
                    ContextCompat.getDrawable(
                        chatItemRootContainer.context,
                        R.drawable.hs_beacon_customer_chat_intial_bubble_bg
                    )
            }
        )
    }
}

// The views of the layout this holder inflates (see ChatViewHolderFactory), looked up by id.
private val CustomerAttachmentViewHolder.attachmentName: TextView get() = containerView.findViewById(R.id.attachmentName)
/**
 * Each getter calls findViewById again on every access, so nothing is cached in the holder between
 * binds.
 */
private val CustomerAttachmentViewHolder.chatItemRootContainer: ViewGroup get() = containerView.findViewById(R.id.chatItemRootContainer)
private val CustomerAttachmentViewHolder.chatItemStatusText: TextView get() = containerView.findViewById(R.id.chatItemStatusText)
private val CustomerAttachmentViewHolder.chatItemBubble: View get() = containerView.findViewById(R.id.chatItemBubble)
