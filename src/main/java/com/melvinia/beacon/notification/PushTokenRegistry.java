package com.melvinia.beacon.notification;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface PushTokenRegistry {
    /**
     * Suspending; returns the coroutine suspension marker or Unit.
     */
    Object registerToken(String token, Continuation<? super Unit> continuation);

    Object unregisterToken(Continuation<? super Unit> continuation);

    boolean isRegistered();
}
