/*
 * Plays the same role as the presence listener for a private channel: it logs subscription and
 * authentication results, passes each event's name and data to the realtime handler and keeps an
 * authFailed flag that an authentication failure sets and the next event clears.
 */
package com.melvinia.beacon.realtime.channel;

import com.melvinia.beacon.chat.realtime.RealtimeEventHandler;

import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.PusherEvent;

public final class PrivateChannelListener implements PrivateChannelEventListener {

    /**
     * Set by onAuthenticationFailure and cleared by onEvent or setAuthFailed; subscription success
     * leaves it as it is.
     */
    private boolean authFailed;
    private final RealtimeEventHandler realtimeEventHandler;

    public PrivateChannelListener(RealtimeEventHandler realtimeEventHandler) {
        this.realtimeEventHandler = realtimeEventHandler;
    }

    // Subscription succeeded
    @Override
    public void onSubscriptionSucceeded(String channelName) {
        timber.log.Timber.d("private onSubscriptionSucceeded " + channelName);
    }

    // Authentication failure
    @Override
    public void onAuthenticationFailure(String message, Exception e) {
        timber.log.Timber.e(e, "private onAuthenticationFailure " + message);
        authFailed = true;
    }

    // Incoming event
    @Override
    public void onEvent(PusherEvent event) {
        timber.log.Timber.d("private onEvent: " + event.getEventName() + ", " + event.getChannelName());
        realtimeEventHandler.handleEvent(event.getEventName(), event.getData());
        // Cleared only after handleEvent returns, so a throwing handler leaves a failure flag
        // standing.
        authFailed = false;
    }

    public final void setAuthFailed(boolean authFailed) {
        this.authFailed = authFailed;
    }

    public final boolean isAuthFailed() {
        return authFailed;
    }
}
