/*
 * Exposes a store's one-off view effects as ConsumableLiveData.
 */
package com.melvinia.beacon.data.store;

public interface EventSource {
    ConsumableLiveData<ViewEffect> getEffects();
}
