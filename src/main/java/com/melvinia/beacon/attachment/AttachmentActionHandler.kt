/*
 * Turns attachment view actions into AttachmentsViewState updates, delivered through a reducer the
 * caller supplies. An open request only emits a state asking for a download. A download request
 * runs through the AttachmentDownloader into the file system's cache directory, and its start,
 * success and error callbacks map to matching states. Every state is paired with the attachment's
 * filename.
 */
package com.melvinia.beacon.attachment

import com.melvinia.beacon.data.store.ViewAction
import com.melvinia.beacon.action.model.AttachmentAction
import com.melvinia.beacon.action.model.AttachmentsViewState
import com.melvinia.beacon.internal.ui.common.AttachmentFileSystem
import java.io.File

internal class AttachmentActionHandler(
    private val service: AttachmentDownloader,
    private val fileSystem: AttachmentFileSystem
) {

    /**
     * The reducer can be called several times for one action, once for each callback the
     * downloader fires, and on whichever thread the downloader calls back on.
     */
    private fun downloadAttachment(
        action: AttachmentAction.DownloadThreadAttachment,
        reducer: (state: AttachmentsViewState, fileName: String?) -> Unit
    ) {
        service.download(
            downloadDirectory = fileSystem.getCacheDirectory(),
            conversationId = action.conversationId,
            attachment = action.attachment,
            callback = object : DownloadCallback {
                override fun onStart() {
                    reducer(
                        AttachmentsViewState.DownloadingThreadAttachment(action.attachment),
                        action.attachment.filename
                    )
                }

                override fun onSuccess(downloadedFile: File) {
                    reducer(
                        AttachmentsViewState.DownloadedThreadAttachment(
                            action.attachment,
                            downloadedFile
                        ),
                        action.attachment.filename
                    )
                }

                override fun onError(throwable: Throwable) {
                    reducer(
                        AttachmentsViewState.DownloadingError(throwable),
                        action.attachment.filename
                    )
                }
            }
        )
    }

    /**
     * Starts no download itself; it only emits a DownloadThreadAttachment state carrying the
     * conversation id and the attachment.
     */
    private fun emitAttachmentEvent(
        action: AttachmentAction.OpenThreadAttachment,
        reducer: (state: AttachmentsViewState, fileName: String?) -> Unit
    ) {
        return reducer(
            AttachmentsViewState.DownloadThreadAttachment(action.conversationId, action.attachment),
            action.attachment.filename
        )
    }

    fun dispatch(
        action: ViewAction,
        reducer: (
            state: AttachmentsViewState, fileName: String?
        ) -> Unit
    ) {
        // Actions of any other type fall through the when without calling the reducer.
        when (action) {
            is AttachmentAction.OpenThreadAttachment -> emitAttachmentEvent(action, reducer)
            is AttachmentAction.DownloadThreadAttachment -> downloadAttachment(action, reducer)
        }
    }
}
