package com.melvinia.beacon.internal.common.nav;

import android.app.Activity;

/**
 * Navigation entry points, kept behind an interface so callers do not depend on the concrete
 * activities.
 */
public interface ChatNavigator {

    boolean isChatEnabled();

    void openChat(Activity activity);

    void openChooser(Activity activity, boolean asRoot);

    /**
     * forResult picks a start variant that returns to the beacon afterwards.
     */
    void openSendMessage(Activity activity, boolean forResult);

    /**
     * Contact us is the chooser between chat and message; asRoot as in openChooser.
     */
    default void showContactUs(Activity activity, boolean asRoot) {
        openChooser(activity, asRoot);
    }
}
