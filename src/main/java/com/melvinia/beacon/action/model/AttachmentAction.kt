/*
 * Defines the attachment actions sent through the view store: download a conversation's thread
 * attachment, delete an attachment by file name, or open a thread attachment.
 */
package com.melvinia.beacon.action.model

import com.melvinia.beacon.data.store.ViewAction
import com.melvinia.beacon.internal.ui.model.BeaconAttachment

internal sealed class AttachmentAction : ViewAction {
  data class DownloadThreadAttachment(
    val conversationId: String,
    val attachment: BeaconAttachment
  ) : AttachmentAction()

  data class DeleteAttachment(
    val fileName: String
  ) : AttachmentAction()

  /**
   * Opens an attachment of a conversation thread: the handler answers with a
   * DownloadThreadAttachment state.
   */
  class OpenThreadAttachment(conversationId: String, attachment: BeaconAttachment) : AttachmentAction() {
    /**
     * The private setter keeps this read-only outside the class, and nothing inside reassigns it,
     * so equals and hashCode give the same answer for the action's whole life.
     */
    var conversationId: String = conversationId
      private set

    var attachment: BeaconAttachment = attachment
      private set

    /**
     * Hand-written equality compares both properties.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      return other is OpenThreadAttachment &&
        conversationId == other.conversationId &&
        attachment == other.attachment
    }

    /**
     * Multiplies the conversationId hash by 31 and adds the attachment hash, using the same two
     * fields equals compares, so equal actions hash alike.
     */
    override fun hashCode(): Int =
      (conversationId?.hashCode() ?: 0) * 31 + (attachment?.hashCode() ?: 0)

    override fun toString(): String =
      "OpenThreadAttachment(conversationId=$conversationId, attachment=$attachment)"
  }
}
