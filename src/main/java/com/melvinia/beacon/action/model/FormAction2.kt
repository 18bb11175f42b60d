package com.melvinia.beacon.action.model

import android.net.Uri
import com.melvinia.beacon.data.store.ViewAction

/**
 * Reply form actions
 *
 * See base interface for details.
 */
internal sealed class FormAction2 : ViewAction {
  /**
   * Carries only the message text, so validation here sees no attachments.
   */
  data class ValidateForm(val message: String) : FormAction2()
  data class SendReply(val conversationId: String, val message: String, val attachments: List<AttachmentFile>) : FormAction2()
  data class LoadForm(val conversationId: String) : FormAction2()
  data class AttachmentSelected(val fileUri: Uri) : FormAction2()
  /**
   * The draft travels with the close so unsent text can be kept per conversation.
   */
  data class CloseScreen(val conversationId: String, val draft: String) : FormAction2()
}
