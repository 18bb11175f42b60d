/*
 * Uploads attachments one at a time, in list order, and returns the ids the API assigns.
 */
package com.melvinia.beacon.attachment

import com.melvinia.beacon.action.model.AttachmentFile
import com.melvinia.beacon.internal.ui.api.BeaconUiApi

internal class ConversationAttachmentUploadUseCase(
    private val apiClient: BeaconUiApi
) {

    // The first failing upload aborts the whole batch.
    @Throws(AttachmentException::class)
    suspend fun uploadAttachments(attachments: List<AttachmentFile>): List<String> {
        val submittedIds = mutableListOf<String>()
        attachments.forEach { attachment ->
            try {
                submittedIds += apiClient.uploadAttachment(attachment)
            } catch (t: Throwable) {
                // The caught throwable is not passed on; only the failing attachment is reported,
                // and ids from earlier successful uploads are discarded.
                throw AttachmentException(attachment)
            }
        }

        return submittedIds
    }
}
