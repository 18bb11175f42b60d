package com.melvinia.beacon.attachment;

import com.melvinia.beacon.internal.ui.model.BeaconAttachment;

import java.io.File;
import java.io.IOException;

/**
 * Two forms: one takes attachment metadata, the other a destination URL.
 */
public interface AttachmentUploader {

    void upload(
        File file,
        String connectorHeaders,
        BeaconAttachment attachmentData,
        UploadCallback callback
    ) throws IOException;

    void upload(
        File file,
        String connectorHeaders,
        String url,
        UploadCallback callback
    ) throws IOException;
}
