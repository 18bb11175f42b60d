package com.melvinia.beacon.realtime.channel;

import com.melvinia.beacon.chat.realtime.RealtimeEventHandler;

import d.e.a.f.g_2;

/**
 * Same flag handling as the presence listener, but for a private channel, which has no member
 * callbacks.
 */
public final class PrivateChannelListener implements g_2 {

    private boolean authFailed;
    private final RealtimeEventHandler realtimeEventHandler;

    public PrivateChannelListener(RealtimeEventHandler realtimeEventHandler) {
        this.realtimeEventHandler = realtimeEventHandler;
    }

    // Subscription succeeded
    @Override
    public void a(String channelName) {
        p.a.a_2.a("private onSubscriptionSucceeded " + channelName);
    }

    // Authentication failure
    @Override
    public void a(String message, Exception e) {
        p.a.a_2.b(e, "private onAuthenticationFailure " + message);
        // Stays set until an event arrives or setAuthFailed clears it.
        authFailed = true;
    }

    // Incoming event
    @Override
    public void a(String channelName, String eventName, String data) {
        p.a.a_2.a("private onEvent: " + eventName + ", " + channelName);
        realtimeEventHandler.handleEvent(eventName, data);
        // An incoming event shows authorisation is working, so the earlier failure flag is reset.
        authFailed = false;
    }

    public final void setAuthFailed(boolean authFailed) {
        this.authFailed = authFailed;
    }

    public final boolean isAuthFailed() {
        return authFailed;
    }
}
