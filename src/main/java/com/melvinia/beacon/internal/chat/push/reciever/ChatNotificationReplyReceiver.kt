/*
 * Passes chat-reply broadcasts to a lazily created handler, which starts Koin and sends the reply;
 * intents with other actions are ignored.
 */
package com.melvinia.beacon.internal.chat.push.reciever

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class ChatNotificationReplyReceiver : BroadcastReceiver() {
    private val replyHandler: ChatNotificationReplyHandler by lazy {
        ChatNotificationReplyHandler()
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (replyHandler.isReplyAction(intent.action)) {
            replyHandler.handleReply(context, intent)
        }
    }
}
