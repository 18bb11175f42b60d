package com.melvinia.beacon.attachment;

import java.io.File;

/**
 * onStart comes before the download; then onSuccess or onError.
 */
public interface DownloadCallback {
    void onSuccess(File file);

    /**
     * The failure arrives as a Throwable, so any exception type can reach this method, not only
     * IOException.
     */
    void onError(Throwable exception);

    void onStart();
}
