package com.melvinia.beacon.internal.common.nav;

import android.app.Activity;

import com.melvinia.beacon.chat.events.ChatState;
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity;
import com.melvinia.beacon.internal.chat.domain.chooser.ChooserActivity;
import com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity;

/**
 * Routes navigation requests to the chat, chooser and send-message screens.
 */
public final class ChatNavigatorImpl implements ChatNavigator {

    private final ChatState chatState;

    public ChatNavigatorImpl(ChatState chatState) {
        this.chatState = chatState;
    }

    @Override
    public boolean isChatEnabled() {
        return chatState.isActive();
    }

    @Override
    public void openChooser(Activity activity, boolean asRoot) {
        // The flag tells the chooser it is the root of the flow (it offers chat by availability).
        ChooserActivity.Companion.start(activity, asRoot);
    }

    @Override
    public void openChat(Activity activity) {
        ChatActivity.Companion.start(activity);
    }

    @Override
    public void openSendMessage(
        Activity activity,
        boolean forResult
    ) {
        // forResult chooses the start variant that returns to the beacon afterwards instead of
        // the plain start.
        if (forResult) {
            BeaconSendMessageActivity.Companion.startForResult(activity);
        } else {
            BeaconSendMessageActivity.Companion.start(activity);
        }
    }
}
