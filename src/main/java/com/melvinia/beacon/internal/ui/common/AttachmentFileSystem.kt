/*
 * Resolves attachment URIs to DocumentFiles and manages a "beacon" subfolder of app storage that
 * holds local copies of picked content. copyContentToTempFile takes a persistable permission
 * first, then resolves the document, makes sure the folder exists and streams the bytes into a new
 * temp file there. clearBeaconFolder empties that same folder, and ensureBeaconFolder creates it
 * without touching its contents.
 */
package com.melvinia.beacon.internal.ui.common

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.melvinia.beacon.internal.ui.extensions.extension
import com.melvinia.beacon.internal.ui.extensions.isContentScheme
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

internal class AttachmentFileSystem(
    private val context: Context,
    private val permissions: UriPermissionHelper
) {
    fun resolveDocumentFile(documentUri: Uri): DocumentFile {
        val path = documentUri.path

        // A content URI is wrapped as a single document. Any other scheme is treated as a local
        // file path, and a URI with no path throws FileNotFoundException.
        return if (documentUri.isContentScheme()) {
            DocumentFile.fromSingleUri(context, documentUri)!!
        } else {
            if (path == null) {
                throw FileNotFoundException("Not found: $documentUri")
            } else {
                DocumentFile.fromFile(File(path))
            }
        }
    }

    fun getCacheDirectory(): File =
        context.cacheDir

    fun getFilesDirectory(): File =
        context.filesDir

    /**
     * Creates the folder if it is absent, deletes each direct entry and returns the folder itself.
     */
    fun clearBeaconFolder(parentFolder: File = getFilesDirectory()): File =
        File(parentFolder, "beacon/").apply {
            mkdir()
            listFiles().forEach { it.delete() }
        }

    fun ensureBeaconFolder(parentFolder: File = getFilesDirectory()): File =
        File(parentFolder, "beacon/").apply {
            if (!exists()) {
                mkdir()
            }
        }

    suspend fun copyContentToTempFile(uri: Uri): Uri {
        permissions.takePersistablePermission(uri)
        val fileDocument = resolveDocumentFile(uri)

        // A document with no display name fails here, before any temp file is created.
        if (fileDocument.name == null) {
            throw IOException("Exception copying content to file")
        }

        try {
            val folder = ensureBeaconFolder()
            // The file name comes out like "hs_<unique number>.<extension>", and the extension is
            // taken from the source document.
            val localCopy = File.createTempFile(
                "hs_", ".${fileDocument.extension()}", folder
            )

            context.contentResolver.openInputStream(fileDocument.uri)!!.use { input -> localCopy.outputStream().use { input.copyTo(it) } }

            return Uri.fromFile(localCopy)
        } catch (e: Exception) {
            throw IOException("Exception copying content to file")
        }
    }

    companion object
}
