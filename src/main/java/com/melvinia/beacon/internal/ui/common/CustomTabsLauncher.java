/*
 * Opens links in a Custom Tab whose toolbar is tinted with the Beacon primary colour. The builder
 * is made once in the constructor, so the toolbar keeps the colour read at that time. Each
 * openLink call builds a fresh intent from it and launches the URL.
 */
package com.melvinia.beacon.internal.ui.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.browser.customtabs.CustomTabsIntent;

public final class CustomTabsLauncher {
    private final Context context;
    private final CustomTabsIntent.Builder customTabsBuilder;

    public CustomTabsLauncher(Context context, ProgressState beaconColours) {
        this.context = context;
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(beaconColours.getProgress());
        customTabsBuilder = builder;
    }

    public final void openLink(String linkUri) {
        CustomTabsIntent customTabsIntent = customTabsBuilder.build();
        // NEW_TASK lets the launch work from a non-Activity context; setFlags replaces any flags
        // the intent already had.
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // From API 22, the referrer identifies this app's package through the android-app
            // scheme.
            customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER,
                    Uri.parse("android-app://" + context.getPackageName()));
        }

        customTabsIntent.launchUrl(context, Uri.parse(linkUri));
    }
}
