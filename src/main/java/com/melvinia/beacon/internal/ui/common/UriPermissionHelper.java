/*
 * Asks the content resolver to keep read and write access to a document URI across restarts. If
 * the provider offers no persistable grant, the SecurityException is logged at warning level and
 * swallowed, so callers get no signal that the request failed.
 */
package com.melvinia.beacon.internal.ui.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class UriPermissionHelper {
    private final Context context;

    public UriPermissionHelper(Context context) {
        this.context = context;
    }

    public final void takePersistablePermission(Uri document) {
        try {
            context.getContentResolver().takePersistableUriPermission(
                    document,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
            // Not every provider offers persistable permissions, so log it and move on.
            timber.log.Timber.log(Log.WARN, ignored, "We were not offered any persistable permissions", new Object[0]);
        }
    }
}
