/*
 * Lists the attachment view states: idle, an added or deleted attachment wrapping an
 * AttachmentState, and a thread-attachment download that moves from requested to in progress, then
 * to a downloaded File or a Throwable.
 */
package com.melvinia.beacon.action.model

import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.internal.ui.model.BeaconAttachment
import java.io.File

/**
 * Attachments handling ViewState
 *
 * See base interface for details.
 */
internal sealed class AttachmentsViewState : ViewState {
  object Idle : AttachmentsViewState()

  data class DeletedAttachment(val attachmentState: AttachmentState) : AttachmentsViewState()

  /**
   * getAddedAttachments casts this field to AttachmentState.Added, so it expects an Added state
   * here.
   */
  data class AddedAttachment(val attachmentState: AttachmentState) : AttachmentsViewState()

  data class DownloadThreadAttachment(
    val conversationId: String,
    val attachment: BeaconAttachment
  ) : AttachmentsViewState()

  data class DownloadingThreadAttachment(val attachment: BeaconAttachment) : AttachmentsViewState()

  data class DownloadedThreadAttachment(val attachment: BeaconAttachment, val downloadedFile: File) : AttachmentsViewState()

  data class DownloadingError(val throwable: Throwable) : AttachmentsViewState()
}
