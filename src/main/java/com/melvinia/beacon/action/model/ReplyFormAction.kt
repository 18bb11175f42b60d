/*
 * Closed set of actions the reply screen sends: checking text, sending with attachments, loading,
 * picking a file and closing with a draft. Data classes give them value equality.
 */
package com.melvinia.beacon.action.model

import android.net.Uri
import com.melvinia.beacon.data.store.ViewAction

/**
 * Reply form actions
 *
 * See base interface for details.
 */
internal sealed class ReplyFormAction : ViewAction {
  data class ValidateForm(val message: String) : ReplyFormAction()
  data class SendReply(val conversationId: String, val message: String, val attachments: List<AttachmentFile>) : ReplyFormAction()
  data class LoadForm(val conversationId: String) : ReplyFormAction()
  data class AttachmentSelected(val fileUri: Uri) : ReplyFormAction()
  data class CloseScreen(val conversationId: String, val draft: String) : ReplyFormAction()
}
