/*
 * Describes one chat attachment for display, with its type fixed to attachment and its own id,
 * status, author and neighbour flags mapped onto ChatItemUi.
 */
package com.melvinia.beacon.internal.chat.model

import android.net.Uri
import com.melvinia.beacon.internal.ui.extensions.isGif
import com.melvinia.beacon.internal.ui.extensions.isImage

/**
 * The item id comes from attachmentId, and eventId is kept separately to link the attachment to
 * its event; thumbnail_url and localUri may be null.
 */
internal data class ChatMediaUi(
    val attachmentId: String,
    val eventId: String,
    val attachmentStatus: ChatEventStatus,
    val attachmentAuthorUi: AuthorUi,
    val name: String,
    val url: String,
    val size: Long,
    val mime: String,
    val thumbnail_url: String?,
    val attachmentIsPreviousMessageFromSameAuthor: Boolean = false,
    val attachmentIsNextMessageFromSameAuthor: Boolean = false,
    val localUri: Uri?
) : ChatItemUi(
    id = attachmentId,
    type = ChatEventType.attachment,
    status = attachmentStatus,
    author = attachmentAuthorUi,
    isPreviousMessageFromSameAuthor = attachmentIsPreviousMessageFromSameAuthor,
    isNextMessageFromSameAuthor = attachmentIsNextMessageFromSameAuthor
) {
    /**
     * Both checks go by the mime string alone, not by the name or url.
     */
    fun isGif() = mime.isGif()

    fun isImage() = mime.isImage()
}
