/*
 * Stateless send view effect; the private constructor leaves INSTANCE as its only instance.
 */
package com.melvinia.beacon.action.model;

import com.melvinia.beacon.data.store.ViewEffect;

public final class SendMessageEvent implements ViewEffect {
    public static final SendMessageEvent INSTANCE = new SendMessageEvent();

    private SendMessageEvent() {}
}
