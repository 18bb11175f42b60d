/*
 * Registers two notification channels, one for chat and one for general notifications, both at
 * default importance, with ids and visible names from the string resolver. A channel is created
 * only when no existing channel has its id, so repeated calls leave existing channels, and any
 * settings the user changed on them, untouched.
 */
package com.melvinia.beacon.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.melvinia.beacon.internal.ui.common.BeaconStrings;

import java.util.ArrayList;
import java.util.List;

public final class DefaultNotificationChannelsCreator implements NotificationChannelsCreator {

    private final NotificationManager notificationManager;
    private final BeaconStrings stringResolver;

    public DefaultNotificationChannelsCreator(
        NotificationManager notificationManager,
        BeaconStrings stringResolver
    ) {
        this.notificationManager = notificationManager;
        this.stringResolver = stringResolver;
    }

    @Override
    public void createChannels() {
        createChannelIfMissing(
            new NotificationChannel(
                stringResolver.getChatChannelId(),
                stringResolver.getChatNotificationChannel(),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        );

        createChannelIfMissing(
            new NotificationChannel(
                stringResolver.getNotificationChannelId(),
                stringResolver.getNotificationChannelName(),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        );
    }

    private void createChannelIfMissing(NotificationChannel channel) {
        // The existing channels are fetched again for each channel checked, so the second check
        // also sees a channel the first one just created; null entries add a null id instead of
        // failing.
        List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
        List<String> channelIds = new ArrayList<>(notificationChannels.size());
        for (NotificationChannel existingChannel : notificationChannels) {
            channelIds.add(existingChannel != null ? existingChannel.getId() : null);
        }
        if (!channelIds.contains(channel.getId())) {
            notificationManager.createNotificationChannel(channel);
        }
    }
}
