/*
 * View-side callbacks: renderState draws a state and renderEvent handles one effect.
 */
package com.melvinia.beacon.data.store;

public interface ViewRenderer {
    void renderState(ViewState viewState);

    void renderEvent(ViewEffect viewEvent);
}
