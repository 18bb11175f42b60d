/*
 * Registers notification channels; NotificationPoster calls createChannels before every notify.
 */
package com.melvinia.beacon.notification;

public interface NotificationChannelsCreator {

    void createChannels();
}
