package com.melvinia.beacon.attachment

import com.melvinia.beacon.internal.ui.model.BeaconAttachment

import java.io.File
import java.io.IOException

/**
 * Two forms: one takes attachment metadata, the other the file's name and URL.
 */
interface AttachmentDownloader {

    /**
     * The outcome is reported through the callback. IOException covers failures raised directly by
     * the call.
     */
    @Throws(IOException::class)
    fun download(
        downloadDirectory: File,
        conversationId: String,
        attachment: BeaconAttachment,
        callback: DownloadCallback
    )

    /**
     * This form is for a file known only by name and URL, with no conversation id.
     */
    @Throws(IOException::class)
    fun download(
        downloadDirectory: File,
        attachmentName: String,
        attachmentUrl: String,
        callback: DownloadCallback
    )
}
