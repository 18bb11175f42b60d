/*
 * Builds the shared base of every beacon notification: a builder with the beacon colour, small
 * icon, HTML-rendered title and body, default notification sound, auto-cancel and a tap intent
 * that opens the given activity. Subclasses add the reply and mark-as-read actions and decide
 * whether an existing notification can be updated with a new message. The Person built once in the
 * constructor gives them the local user's display name.
 */
package com.melvinia.beacon.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import com.melvinia.beacon.internal.ui.common.BeaconStrings;
import com.melvinia.beacon.internal.ui.common.ProgressState;
import com.melvinia.beacon.internal.ui.extensions.StringExtensionsKt;
import com.melvinia.beacon.ui.R;

public abstract class BaseNotificationFactory implements NotificationHelper {

    private final Context context;
    private final ProgressState beaconColours;
    private final BeaconStrings stringResolver;
    private final Person person;

    public BaseNotificationFactory(
        Context context,
        ProgressState beaconColours,
        BeaconStrings stringResolver
    ) {
        this.context = context;
        this.beaconColours = beaconColours;
        this.stringResolver = stringResolver;
        // Built once from the resolver's default user name and returned by getPerson, so every
        // messaging style a subclass builds names the same local user.
        this.person = new Person.Builder()
            .setName(stringResolver.getNotificationDefaultUserName())
            .build();
    }

    @Override
    public NotificationCompat.Builder createNotification(
        String title,
        String body,
        Intent onPressLaunchActivityIntent,
        String channelId
    ) {

        // Request code 0 is used on every call; FLAG_ONE_SHOT lets the PendingIntent fire only
        // once, and FLAG_IMMUTABLE stops the system from filling in the launch intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            0,
            onPressLaunchActivityIntent,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int notificationColorValue = beaconColours.getProgress();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setColor(notificationColorValue);
        builder.setSmallIcon(R.drawable.hs_beacon_ic_notification);
        builder.setContentTitle(StringExtensionsKt.fromHtmlCompact(title));
        builder.setContentText(StringExtensionsKt.fromHtml(body));
        // Auto-cancel removes the notification from the shade once the user taps it.
        builder.setAutoCancel(true);
        builder.setSound(defaultSoundUri);
        builder.setContentIntent(pendingIntent);
        return builder;
    }

    @Override
    public Person getPerson() {
        return person;
    }

    public final Context getContext() {
        return context;
    }

    public final BeaconStrings getStringResolver() {
        return stringResolver;
    }
}
