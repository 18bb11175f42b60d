/*
 * Builds chat row view holders through ChatViewHolderFactory on a bare FrameLayout parent, binds
 * one holder to several items in turn, and then taps it, as a recycled list row would be. The
 * callbacks passed to the factory add what they receive to the lists, so the assertions see which
 * item, if any, each tap reached. The last test checks that an avatar's visibility follows whether
 * it has initials. The app context comes from SupportScreens.
 */
package com.melvinia.beacon.internal.chat

import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import com.melvinia.beacon.internal.chat.common.widget.ResizableAvatarView
import com.melvinia.beacon.internal.chat.domain.chat.attachment.BaseChatViewHolder
import com.melvinia.beacon.internal.chat.domain.chat.attachment.ChatViewHolderFactory
import com.melvinia.beacon.internal.chat.model.AuthorType
import com.melvinia.beacon.internal.chat.model.AuthorUi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.ChatEventUi
import com.melvinia.beacon.internal.chat.model.ChatItemUi
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.ui.domain.SupportScreens
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Chat rows rebound to another item (as the list recycles them) and tapped. */
@RunWith(RobolectricTestRunner::class)
class ChatViewHoldersTest : SupportScreens() {

    /**
     * The customer author shared by every item, so each row uses the customer layouts.
     */
    private val customer = AuthorUi(1, AuthorType.customer, "Me", "ME", null)
    /**
     * The lists filled by the factory's first, fifth and third callbacks; the second and fourth do
     * nothing.
     */
    private val failedMessages = mutableListOf<ChatItemUi>()
    private val failedUploads = mutableListOf<ChatMediaUi>()
    private val opened = mutableListOf<Uri>()

    /**
     * The factory's holder type isn't known at compile time. T has to match what the layout's
     * holder binds, or bind fails at run time with ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> holder(layout: Int) = ChatViewHolderFactory().createViewHolder(
        FrameLayout(app), layout, { failedMessages += it }, {}, { opened += it }, {}, { failedUploads += it }
    ) as BaseChatViewHolder<T>

    private fun message(id: String, status: ChatEventStatus) =
        ChatEventUi(id, ChatEventType.message, status, "text $id", "", eventAuthor = customer)

    /**
     * Every file is named "$id.pdf", even with an image type, and has a file Uri built from its
     * id.
     */
    private fun file(id: String, status: ChatEventStatus, mime: String) = ChatMediaUi(
        id, id, status, customer, "$id.pdf", "", 1, mime, null, localUri = Uri.parse("file:///$id")
    )

    @Test
    fun aMessageSentAfterItFailedNoLongerRetriesOnTap() {
        val row = holder<ChatEventUi>(R.layout.hs_beacon_chat_item_customer_message)
        row.bind(message("1", ChatEventStatus.failed))
        // Rebinding the same id with status sent must replace the failed state the first bind set.
        row.bind(message("1", ChatEventStatus.sent))
        row.itemView.findViewById<View>(R.id.chatItemRootContainer).performClick()
        // The tap comes after the sent bind, so nothing may reach the failed-message callback.
        assertEquals(emptyList<ChatItemUi>(), failedMessages)
    }

    @Test
    fun recycledAttachmentRowsTapTheirOwnItem() {
        val generic = holder<ChatMediaUi>(R.layout.hs_beacon_chat_item_customer_attachment_generic)
        generic.bind(file("a", ChatEventStatus.failed, "application/pdf"))
        generic.bind(file("b", ChatEventStatus.sent, "application/pdf"))
        // The row was bound to failed a and then sent b; this tap on the sent row must record
        // nothing.
        generic.itemView.findViewById<View>(R.id.chatItemRootContainer).performClick()
        val failed = file("c", ChatEventStatus.failed, "application/pdf")
        generic.bind(failed)
        // The name of the now-failed row c is tapped; this is the one tap the assertion expects to
        // reach failedUploads.
        generic.itemView.findViewById<View>(R.id.attachmentName).performClick()

        val image = holder<ChatMediaUi>(R.layout.hs_beacon_chat_item_customer_attachment_image)
        // The image rows drop localUri, so they have only their remote fields.
        image.bind(file("d", ChatEventStatus.failed, "image/png").copy(localUri = null))
        image.bind(file("e", ChatEventStatus.sent, "image/png").copy(localUri = null))
        // The tap on the sent image row must neither retry nor record a Uri in opened.
        image.itemView.findViewById<View>(R.id.chatItemRootContainer).performClick()

        // Only the tap on the failed row's name reaches the failure handler, with its own item.
        assertEquals(listOf<Any>(failed) to emptyList<Uri>(), failedUploads.toList() to opened.toList())
    }

    @Test
    fun anAvatarHiddenForLackOfInitialsShowsWithThem() {
        val avatar = ResizableAvatarView(app)
        // Empty initials and no image hide the avatar view.
        avatar.setAvatar("", null)
        assertEquals(View.GONE, avatar.visibility)
        // Setting initials on the same view makes it visible again.
        avatar.setAvatar("AB", null)
        assertEquals(View.VISIBLE, avatar.visibility)
    }
}
