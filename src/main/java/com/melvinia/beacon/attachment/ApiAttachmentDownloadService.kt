/*
 * Implements AttachmentDownloader on top of BeaconUiApi. It fetches either a thread attachment, by
 * conversation id and attachment id, or any attachment by URL. In both cases the response is
 * written into the given directory.
 */
package com.melvinia.beacon.attachment

import com.melvinia.beacon.internal.ui.api.ApiCallback
import com.melvinia.beacon.internal.ui.api.BeaconUiApi
import com.melvinia.beacon.internal.ui.common.AttachmentHelper
import com.melvinia.beacon.internal.ui.model.BeaconAttachment
import java.io.File
import okhttp3.ResponseBody

/**
 * Both overloads forward the API callbacks straight to the DownloadCallback. Saving the response
 * body is delegated to attachmentHelper, which receives the same callback to report the outcome.
 */
internal class ApiAttachmentDownloadService(
    private val apiClient: BeaconUiApi,
    val attachmentHelper: AttachmentHelper
) : AttachmentDownloader {

    override fun download(
        downloadDirectory: File,
        conversationId: String,
        attachment: BeaconAttachment,
        callback: DownloadCallback
    ) {
        // The thread variant names the saved file after attachment.filename, while the URL variant
        // uses the caller-supplied attachmentName.
        apiClient.downloadThreadAttachment(conversationId, attachment.id, object : ApiCallback {

            override fun onStart() {
                callback.onStart()
            }

            override fun onBody(body: ResponseBody) {
                // This method calls neither onSuccess nor onError itself; reporting the saved
                // file, or a failure to write it, is left to saveDownloadedFile, which gets the
                // same callback.
                attachmentHelper.saveDownloadedFile(
                    downloadDirectory,
                    attachment.filename,
                    body,
                    callback
                )
            }

            // API-level failures are passed to onError unchanged, without wrapping.
            override fun onFailure(throwable: Throwable) {
                callback.onError(throwable)
            }
        })
    }

    override fun download(
        downloadDirectory: File,
        attachmentName: String,
        attachmentUrl: String,
        callback: DownloadCallback
    ) {
        // No conversation id is needed here; the URL alone identifies what to download.
        apiClient.downloadAttachment(attachmentUrl, object : ApiCallback {

            override fun onStart() {
                callback.onStart()
            }

            override fun onBody(body: ResponseBody) {
                attachmentHelper.saveDownloadedFile(
                    downloadDirectory,
                    attachmentName,
                    body,
                    callback
                )
            }

            override fun onFailure(throwable: Throwable) {
                callback.onError(throwable)
            }
        })
    }
}
