/*
 * Builds multipart upload parts from attachment URIs, validates picked attachments and copies them
 * locally, and writes downloaded response bodies to disk. File and folder work goes through
 * AttachmentFileSystem, which owns the beacon folder that clearTemporaryFiles empties. Validation
 * failures are thrown as AttachmentError types whose messages come from BeaconStringResolver.
 * Download results are not thrown; they are reported through the DownloadCallback.
 */
package com.melvinia.beacon.internal.ui.common

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.melvinia.beacon.action.model.AttachmentFile
import com.melvinia.beacon.attachment.DownloadCallback
import com.melvinia.beacon.internal.ui.extensions.extension
import com.melvinia.beacon.internal.ui.extensions.isValidExtension
import com.melvinia.beacon.internal.ui.extensions.nameWithExtension
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.internal.ui.model.FileTooLarge
import com.melvinia.beacon.internal.ui.model.IOError
import com.melvinia.beacon.internal.ui.model.InvalidExtension
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import okio.buffer
import okio.sink

internal class AttachmentHelper(private val fileSystem: AttachmentFileSystem, private val stringResolver: BeaconStringResolver) {

    /**
     * When fileName is null, the name comes from the document. The URI must have a path because
     * the body is read from File(path), not through a content resolver. A missing MIME type falls
     * back to application/octet-stream.
     */
    fun createFormPart(
        fileUri: Uri,
        fileName: String?,
        formDataName: String = "attachments[]"
    ): MultipartBody.Part {

        val documentFile = fileSystem.resolveDocumentFile(fileUri)

        val safeName = fileName ?: documentFile.nameWithExtension()

        val path = fileUri.path

        if (path == null || !documentFile.canRead()) {
            throw FileNotFoundException("Could not read attachment $safeName")
        }

        val type = documentFile.type ?: "application/octet-stream"

        return MultipartBody.Part.createFormData(formDataName, safeName, createRequestBody(path, type))
    }

    fun clearTemporaryFiles() {
        fileSystem.clearBeaconFolder()
    }

    fun saveDownloadedFile(
        directoryToSaveFile: File,
        filename: String,
        body: ResponseBody,
        callback: DownloadCallback
    ) {

        val destinationFolder = fileSystem.ensureBeaconFolder(directoryToSaveFile)

        // The name is split at its last dot: "report.v2.pdf" gives ["report.v2", "pdf"], and
        // "notes" gives ["notes", ""], which leaves a bare "." suffix.
        val parts =
            if (filename.contains("."))
                listOf(filename.substringBeforeLast("."), filename.substringAfterLast("."))
            else
                listOf(filename, "")

        // createTempFile inserts a unique number between prefix and suffix, so two downloads with
        // the same name never overwrite each other; it needs a prefix of at least three characters.
        val outputFile = File.createTempFile(parts[0].padEnd(3, '_'), ".${parts[1]}", destinationFolder)

        try {
            val source = body.source()
            val sink = outputFile.sink().buffer()
            val buffer = sink.buffer
            // Each read places up to 8192 bytes straight into the sink's own buffer, and emit
            // writes them to the file. The loop ends when read returns -1. The finally block
            // closes both streams even when a read fails.
            try {
                do {
                    val bytesRead = source.read(buffer, 8192L)
                    sink.emit()
                } while (bytesRead > -1L)
                sink.flush()
            } finally {
                sink.close()
                source.close()
            }
            callback.onSuccess(outputFile)
        } catch (e: IOException) {
            callback.onError(e)
        }
    }

    /**
     * Size is checked before extension, so an oversized file with a bad extension reports
     * FileTooLarge. AttachmentErrors are rethrown unchanged to keep their specific message. Any
     * other exception, such as one from length(), becomes a generic IOError.
     */
    private fun validateAttachment(file: DocumentFile) {
        try {
            when {
                file.length() > FILE_SIZE_LIMIT ->
                    throw FileTooLarge(stringResolver.getAttachmentSizeErrorMessage(), file)
                !file.isValidExtension() ->
                    throw InvalidExtension(stringResolver.getInvalidAttachmentExtensionError(file.extension()), file)
            }
        } catch (e: AttachmentError) {
            throw e
        } catch (e: Exception) {
            throw IOError(stringResolver.getAttachmentErrorMessage())
        }
    }

    /**
     * The original document is validated before anything is copied, so a rejected file never
     * reaches the beacon folder. The result pairs the copy's file URI string with the original
     * DocumentFile. Only RuntimeExceptions are turned into IOError here, so the IOException thrown
     * by copyContentToTempFile reaches the caller as it is.
     */
    suspend fun validateAndMakeLocalCopyOfAttachment(originalFileUri: Uri): AttachmentFile {
        val file = fileSystem.resolveDocumentFile(originalFileUri)

        validateAttachment(file)

        try {
            /**
             * If attachment is valid, make a local copy in the app's files directory
             * so we don't have to deal with URIs we may no longer be able to access
             */
            val fileUri = fileSystem.copyContentToTempFile(originalFileUri)
            val distinctFileUri = fileUri.toString()

            return AttachmentFile(distinctFileUri, file)
        } catch (e: RuntimeException) {
            throw IOError(stringResolver.getAttachmentErrorMessage())
        }
    }

    /**
     * The file is read when OkHttp writes the request, not when the part is built.
     */
    private fun createRequestBody(path: String, mediaType: String): okhttp3.RequestBody =
        File(path).asRequestBody(mediaType.toMediaType())

    companion object {
        // 10485760 bytes is 10 × 1024 × 1024, that is, 10 MiB.
        internal const val FILE_SIZE_LIMIT = 10485760L
    }
}
