package com.melvinia.beacon.notification;

import com.melvinia.beacon.chat.push.ChatPushMessagingHandler;

import java.util.Map;

/**
 * Overall push message handler to react to push notifications.
 *
 * The message is passed to the conversation handler or the chat handler,
 * whichever recognises it; otherwise it is reported as not handled.
 */
public final class PushMessageRouter implements PushMessageHandler {

    /**
     * Conversation pushes are checked first, so a message both handlers recognise always goes to
     * the conversation handler.
     */
    private final ReplyNotificationHandler convoPushMsgHandler;
    private final ChatPushMessagingHandler chatPushMsgHandler;

    public PushMessageRouter(
        ReplyNotificationHandler convoPushMsgHandler,
        ChatPushMessagingHandler chatPushMsgHandler
    ) {
        this.convoPushMsgHandler = convoPushMsgHandler;
        this.chatPushMsgHandler = chatPushMsgHandler;
    }

    @Override
    public boolean handlePushMessage(Map<String, String> data) {
        if (convoPushMsgHandler.isConversationPush(data)) {
            return convoPushMsgHandler
                .handlePushMessage(data);
        }

        if (chatPushMsgHandler.canHandle(data)) {
            return chatPushMsgHandler
                .handlePushMessage(data);
        } else {
            // Returns false when neither handler recognises the message.
            return false;
        }
    }
}
