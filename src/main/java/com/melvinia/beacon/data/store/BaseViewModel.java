/*
 * Contract for view models: expose state and one-off events as MediatorLiveData and take actions
 * through dispatch.
 */
package com.melvinia.beacon.data.store;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.ViewModel;

public abstract class BaseViewModel extends ViewModel {

    public abstract MediatorLiveData<ViewState> getState();

    public abstract MediatorLiveData<ViewEffect> getEvents();

    public abstract void dispatch(ViewAction action);
}
