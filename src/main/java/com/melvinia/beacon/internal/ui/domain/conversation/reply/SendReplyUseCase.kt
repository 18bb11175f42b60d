/*
 * Sends a reply to a conversation: it uploads the attachments, posts the message with the upload
 * results, then clears local reply state, identifies the customer and subscribes to push for the
 * conversation. It returns Editing on success, or ContactFailure wrapping whatever was thrown.
 */
package com.melvinia.beacon.internal.ui.domain.conversation.reply

import com.melvinia.beacon.action.model.AttachmentFile
import com.melvinia.beacon.action.model.ContactFormEvent
import com.melvinia.beacon.data.repository.DraftStore
import com.melvinia.beacon.attachment.ConversationAttachmentUploadUseCase
import com.melvinia.beacon.notification.PushTokenRegistry
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.internal.ui.api.BeaconUiApi
import com.melvinia.beacon.internal.ui.common.AttachmentHelper
import com.melvinia.beacon.internal.ui.common.identify.IdentifyCustomerUseCase
import java.io.IOException

internal class SendReplyUseCase(
    private val apiClient: BeaconUiApi,
    private val attachmentUploaderUseCase: ConversationAttachmentUploadUseCase,
    private val draftsProvider: DraftStore,
    private val attachmentHelper: AttachmentHelper,
    private val pushSubscriptionDelegate: PushTokenRegistry,
    private val identifyCustomerUseCase: IdentifyCustomerUseCase
) {
    @Throws(IOException::class)
    suspend operator fun invoke(
        conversationId: String,
        message: String,
        attachments: List<AttachmentFile>
    ): ViewState = try {
        // If any upload throws, nothing is sent.
        val uploadedAttachments =
            attachmentUploaderUseCase.uploadAttachments(attachments)

        apiClient.sendReply(conversationId, message, uploadedAttachments)

        // This runs only after sendReply returns, so a failed send leaves the draft and temporary
        // files in place.
        clearReplyState(conversationId)
        // The reply is sent: a failure to identify the customer does not fail it (token
        // registration catches its own).
        runCatching { identifyCustomerUseCase() }
        pushSubscriptionDelegate.subscribeToConvo(conversationId)

        ContactFormEvent.Editing
    } catch (t: Throwable) {
        // A failure to upload, send or clear the reply lands here.
        ContactFormEvent.ContactFailure(t)
    }

    /**
     * Files are cleared before the draft. If clearTemporaryFiles throws, the draft survives and
     * the result is ContactFailure, even though the reply was already sent.
     */
    private fun clearReplyState(conversationId: String) {
        attachmentHelper.clearTemporaryFiles()
        clearDraft(conversationId)
    }

    private fun clearDraft(conversationId: String) {
        draftsProvider.clearDraft(conversationId)
    }
}
