package com.melvinia.beacon.attachment;

import java.io.File;

/**
 * onStart comes before the upload; then onSuccess or onError.
 */
public interface UploadCallback {
    void onSuccess(File file);

    void onError(Throwable exception);

    void onStart();
}
