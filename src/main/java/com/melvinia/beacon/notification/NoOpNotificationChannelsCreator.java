/*
 * Stands in where no channels are registered; createChannels does nothing.
 */
package com.melvinia.beacon.notification;

public final class NoOpNotificationChannelsCreator implements NotificationChannelsCreator {

    @Override
    public void createChannels() {
        // NOP
    }
}
