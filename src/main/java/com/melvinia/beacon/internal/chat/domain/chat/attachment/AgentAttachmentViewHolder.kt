/*
 * bind sets the file name and its tap handler. Through setupViewDependingOnPreviousMessage, it
 * hides the avatar when the previous message has the same author and draws the avatar otherwise. A
 * tap with a stored local URI opens it at once. Otherwise the download's file URI goes to
 * onOpenAttachment, and onErrorOpeningAttachment is called on failure.
 */
package com.melvinia.beacon.internal.chat.domain.chat.attachment

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvinia.beacon.attachment.AttachmentDownloader
import com.melvinia.beacon.attachment.DownloadCallback
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.ui.common.widget.BeaconAvatarView
import com.melvinia.beacon.internal.ui.extensions.invisible
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import java.io.File
import org.koin.core.inject

/**
 * Binds a file (not an image) an agent sent: its name opens the file, fetched into the cache dir
 * first when there is no local copy, as the customer's file rows do.
 */
internal class AgentAttachmentViewHolder(
    val containerView: View,
    val onOpenAttachment: (Uri) -> Unit,
    val onErrorOpeningAttachment: () -> Unit
) : BaseChatViewHolder<ChatMediaUi>(containerView), BeaconKoinComponent {

    private val attachmentsService: AttachmentDownloader by inject()

    /**
     * These getters look the view up on every access rather than caching it.
     */
    private val attachmentName: TextView get() = containerView.findViewById(R.id.attachmentName)
    private val chatItemRootContainer: ViewGroup get() = containerView.findViewById(R.id.chatItemRootContainer)
    private val chatItemAuthorAvatar: BeaconAvatarView get() = containerView.findViewById(R.id.chatItemAuthorAvatar)

    override fun bind(event: ChatMediaUi) {
        attachmentName.text = event.name
        // The listener captures this event, so rebinding the holder to another row replaces it.
        attachmentName.setOnClickListener { openAttachment(event) }
        setupViewDependingOnPreviousMessage(
            chatItemRootContainer,
            event.isPreviousMessageFromSameAuthor,
            { chatItemAuthorAvatar.invisible() },
            {
                chatItemAuthorAvatar.renderOrInitials(event.author.initialsForDisplay(), event.author.photo)
                chatItemAuthorAvatar.show()
            }
        )
    }

    private fun openAttachment(event: ChatMediaUi) {
        val localUri = event.localUri
        if (localUri != null) {
            onOpenAttachment(localUri)
            return
        }
        attachmentsService.download(
            itemView.context.applicationContext.cacheDir,
            event.name,
            event.url,
            object : DownloadCallback {
                override fun onStart() {
                    // The name is disabled while the download runs, so further taps cannot start a
                    // second one.
                    attachmentName.isEnabled = false
                }

                override fun onSuccess(downloadedFile: File) {
                    attachmentName.isEnabled = true
                    onOpenAttachment(Uri.fromFile(downloadedFile))
                }

                // Both outcomes re-enable the name, so after a failed download the user can tap it
                // again to retry.
                override fun onError(throwable: Throwable) {
                    attachmentName.isEnabled = true
                    onErrorOpeningAttachment()
                }
            }
        )
    }
}
