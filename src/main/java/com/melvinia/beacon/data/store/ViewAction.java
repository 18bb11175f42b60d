/*
 * Empty marker type for actions passed to dispatch and handleAction.
 */
package com.melvinia.beacon.data.store;

public interface ViewAction {}
