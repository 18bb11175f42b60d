/*
 * Base StateStore that holds one state LiveData and one effect stream; subclasses publish through
 * postState and sendEvent.
 */
package com.melvinia.beacon.data.store;

import androidx.lifecycle.MutableLiveData;

public abstract class ViewStateHolder implements StateStore {
    private final MutableLiveData<ViewState> state = new MutableLiveData<>();

    private final ConsumableLiveData<ViewEffect> events = new ConsumableLiveData<>();

    @Override
    public ConsumableLiveData<ViewEffect> getEffects() {
        return events;
    }

    public void sendEvent(ViewEffect viewEvent) {
        events.postValue(viewEvent);
    }

    public void postState(ViewState viewState) {
        // postValue hands the value over to the main thread, so it can be called from background
        // threads; several posts before that thread runs deliver only the last one.
        state.postValue(viewState);
    }

    @Override
    public MutableLiveData<ViewState> getState() {
        return state;
    }

    public final MutableLiveData<ViewState> getMutableState() {
        return state;
    }
}
