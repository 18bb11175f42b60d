/*
 * Store with LiveData state and effects; handleAction takes each action together with the
 * preceding state.
 */
package com.melvinia.beacon.data.store;

import androidx.lifecycle.LiveData;

public interface StateStore extends EventSource {

    LiveData<ViewState> getState();

    void handleAction(
        ViewAction action,
        ViewState previousState
    );
}
