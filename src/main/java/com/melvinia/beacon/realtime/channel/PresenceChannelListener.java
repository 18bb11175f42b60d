package com.melvinia.beacon.realtime.channel;

import com.melvinia.beacon.chat.realtime.RealtimeEventHandler;

import d.e.a.f.e_2;
import d.e.a.f.i_2;

import java.util.Set;

/**
 * Receives callbacks for one presence channel. The authFailed flag records whether the latest
 * outcome was an authentication failure, so callers can decide whether to re-authenticate.
 */
public final class PresenceChannelListener implements e_2 {

    private boolean authFailed;
    private final RealtimeEventHandler realtimeEventHandler;

    public PresenceChannelListener(RealtimeEventHandler realtimeEventHandler) {
        this.realtimeEventHandler = realtimeEventHandler;
    }

    // Subscription succeeded
    @Override
    public void a(String channelName) {
        p.a.a_2.a("Presence onSubscriptionSucceeded " + channelName);
    }

    @Override
    public void a(String channelName, i_2 user) {
    }

    // Authentication failure
    @Override
    public void a(String message, Exception e) {
        p.a.a_2.b(e, "Presence onAuthenticationFailure " + message);
        // Stays set until an event arrives or setAuthFailed clears it.
        authFailed = true;
    }

    // Incoming event
    @Override
    public void a(String channelName, String eventName, String data) {
        p.a.a_2.a("Presence onEvent: " + eventName + ", " + channelName);
        realtimeEventHandler.handleEvent(eventName, data);
        // Receiving an event proves the subscription is authorised, so any earlier failure is
        // cleared after the event has been handled.
        authFailed = false;
    }

    @Override
    public void a(String channelName, Set<i_2> users) {
    }

    public final void setAuthFailed(boolean authFailed) {
        this.authFailed = authFailed;
    }

    public final boolean isAuthFailed() {
        return authFailed;
    }

    @Override
    public void b(String channelName, i_2 user) {
    }
}
