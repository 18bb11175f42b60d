/*
 * Derives the Beacon colour set and exposes it through ProgressState: progress is the primary
 * colour, min a darker status-bar shade and max the toolbar text colour. The primary colour comes
 * from the config's hex colour, or from a resource default when the config is not valid.
 * setProgress is the one place that writes all three, so the derived colours always match the
 * current primary.
 */
package com.melvinia.beacon.internal.ui.common;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.melvinia.beacon.BeaconDatastore;
import com.melvinia.beacon.internal.core.model.BeaconConfig;
import com.melvinia.beacon.internal.ui.extensions.StringExtensionsKt;
import com.melvinia.beacon.internal.ui.extensions.ViewExtensionsKt;
import com.melvinia.beacon.ui.R;

public final class DefaultBeaconColours implements ProgressState {

    private int primaryColour;
    private int statusBarColour;
    private int toolbarTextColour;
    private final Context context;

    public DefaultBeaconColours(Context context, BeaconDatastore datastore) {
        this.context = context;
        BeaconConfig config = datastore.getConfig();
        int primaryColor;
        if (config.isValid()) {
            String hexString = config.getDisplay().getColor();
            primaryColor = StringExtensionsKt.parseColor(hexString);
        } else {
            primaryColor = ContextCompat.getColor(context, R.color.hs_beacon_default_color_primary);
        }

        // Going through setProgress rather than setting the field fills in the status-bar and
        // toolbar-text colours as well.
        setProgress(primaryColor);
    }

    @Override
    public int getProgress() {
        return primaryColour;
    }

    @Override
    public void setProgress(int colour) {
        primaryColour = colour;
        statusBarColour = darkenColour(colour);
        toolbarTextColour = resolveToolbarTextColour(colour);
    }

    @Override
    public int getMinProgress() {
        return statusBarColour;
    }

    @Override
    public int getMaxProgress() {
        return toolbarTextColour;
    }

    /** This method adjust the toolbar text colour depending on the luminance value of the original colour given. */
    private int resolveToolbarTextColour(int color) {
        // A primary colour above the luminance threshold gets dark toolbar text, and a darker one
        // gets light text, to keep the title readable.
        if (ViewExtensionsKt.isLuminanceMoreThanVisualThreshold(color)) {
            return ContextCompat.getColor(context, R.color.hs_beacon_toolbar_text_dark);
        } else {
            return ContextCompat.getColor(context, R.color.hs_beacon_toolbar_text_light);
        }
    }

    private int darkenColour(int color) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // Each channel drops by 30 and is clamped at 0; for example, 0xFF3F51B5 (63, 81, 181)
        // becomes 0xFF213397 (33, 51, 151), while a channel of 20 becomes 0.
        r -= 30;
        if (r < 0) r = 0;
        g -= 30;
        if (g < 0) g = 0;
        b -= 30;
        if (b < 0) b = 0;
        // The alpha is carried over unchanged, so only the colour darkens.
        return Color.argb(a, r, g, b);
    }
}
