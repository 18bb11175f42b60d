/*
 * Receives presence-channel callbacks from the Pusher client, logs them and forwards each incoming
 * event's name and data to the realtime event handler. Member join, leave and list callbacks do
 * nothing. The authFailed flag is set on an authentication failure, cleared by the next incoming
 * event and can also be set from outside.
 */
package com.melvinia.beacon.realtime.channel;

import com.melvinia.beacon.chat.realtime.RealtimeEventHandler;

import com.pusher.client.channel.PresenceChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.channel.User;

import java.util.Set;

public final class PresenceChannelListener implements PresenceChannelEventListener {

    /**
     * Subscription success leaves it as it is; only onEvent and setAuthFailed clear it.
     */
    private boolean authFailed;
    private final RealtimeEventHandler realtimeEventHandler;

    public PresenceChannelListener(RealtimeEventHandler realtimeEventHandler) {
        this.realtimeEventHandler = realtimeEventHandler;
    }

    // Subscription succeeded
    @Override
    public void onSubscriptionSucceeded(String channelName) {
        timber.log.Timber.d("Presence onSubscriptionSucceeded " + channelName);
    }

    @Override
    public void userSubscribed(String channelName, User user) {
    }

    // Authentication failure
    @Override
    public void onAuthenticationFailure(String message, Exception e) {
        timber.log.Timber.e(e, "Presence onAuthenticationFailure " + message);
        authFailed = true;
    }

    // Incoming event
    @Override
    public void onEvent(PusherEvent event) {
        timber.log.Timber.d("Presence onEvent: " + event.getEventName() + ", " + event.getChannelName());
        realtimeEventHandler.handleEvent(event.getEventName(), event.getData());
        // Cleared only after the handler returns, so an exception thrown by handleEvent leaves the
        // flag unchanged.
        authFailed = false;
    }

    @Override
    public void onUsersInformationReceived(String channelName, Set<User> users) {
    }

    public final void setAuthFailed(boolean authFailed) {
        this.authFailed = authFailed;
    }

    public final boolean isAuthFailed() {
        return authFailed;
    }

    @Override
    public void userUnsubscribed(String channelName, User user) {
    }
}
