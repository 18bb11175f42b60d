/*
 * Stateless back-navigation view effect; the private constructor leaves INSTANCE as its only
 * instance.
 */
package com.melvinia.beacon.action.model;

import com.melvinia.beacon.data.store.ViewEffect;

public final class NavigateBackEvent implements ViewEffect {
    public static final NavigateBackEvent INSTANCE = new NavigateBackEvent();

    private NavigateBackEvent() {}
}
