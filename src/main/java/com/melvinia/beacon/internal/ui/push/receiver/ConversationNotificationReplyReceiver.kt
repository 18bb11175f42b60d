package com.melvinia.beacon.internal.ui.push.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * A BroadcastReceiver for handling quick replies from notifications.
 *
 * This implementation hands the work to the ConversationNotificationReplyHandler.
 */
internal class ConversationNotificationReplyReceiver : BroadcastReceiver() {

    // Created on first use.
    private val replyHandler by lazy { ConversationNotificationReplyHandler() }

    override fun onReceive(
        context: Context,
        intent: Intent
    ) {
        val action = intent.action
        // Any action other than the reply action is ignored, so this receiver does nothing for
        // other broadcasts delivered to it.
        if (replyHandler.canHandleAction(action)) {
            replyHandler.handleReply(context, intent)
        }
    }
}
