/*
 * Lists every input the chat screen can send as a ViewAction: closing or ending the chat, setup
 * and lifecycle signals, the attachment button, resending a failed message or attachment by its
 * id, saving an email, sending text or a chosen file, and typing starting or stopping.
 */
package com.melvinia.beacon.chat.state

import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import com.melvinia.beacon.data.store.ViewAction

internal sealed class ChatAction : ViewAction {
    object Close : ChatAction()
    object EndChat : ChatAction()
    object Initialize : ChatAction()
    data class LifecycleStart(val lifecycleOwner: LifecycleOwner) : ChatAction()
    object EndChatDialogAlternative : ChatAction()
    object AttachmentButtonClicked : ChatAction()
    data class ResendFailedAttachment(val id: String) : ChatAction()
    data class ResendFailedMessage(val id: String) : ChatAction()
    data class SaveEmail(val email: String) : ChatAction()
    data class SendMessage(val message: String) : ChatAction()
    data class SendSelectedAttachment(val fileUri: Uri) : ChatAction()
    object TypingStarted : ChatAction()
    object TypingStopped : ChatAction()
}
