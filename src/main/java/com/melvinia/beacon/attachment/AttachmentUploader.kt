package com.melvinia.beacon.attachment

import com.melvinia.beacon.internal.ui.model.BeaconAttachment

import java.io.File
import java.io.IOException

/**
 * Two forms: one takes attachment metadata, the other a destination URL.
 */
interface AttachmentUploader {

    @Throws(IOException::class)
    fun upload(
        downloadDirectory: File,
        conversationId: String,
        attachment: BeaconAttachment,
        callback: UploadCallback
    )

    @Throws(IOException::class)
    fun upload(
        downloadDirectory: File,
        attachmentName: String,
        attachmentUrl: String,
        callback: UploadCallback
    )
}
