/*
 * Pairs an attachment's original URI string with its DocumentFile and sorts the file into kinds by
 * the extension of its name. Each kind flag tests nameWithExtension against one fixed list in the
 * companion object. The flags are independent, so one file can match several kinds or none, and
 * nothing picks a single kind. The isXxx() functions just return the matching property under their
 * own JVM names.
 */
package com.melvinia.beacon.action.model

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.melvinia.beacon.internal.ui.extensions.isExtensionValid
import com.melvinia.beacon.internal.ui.extensions.nameWithExtension

internal data class AttachmentFile(
    val originalUri: String,
    val documentFileCompat: DocumentFile
) {
    /**
     * Read through the DocumentFile on every access, and never cached, so every flag read repeats
     * the lookup.
     */
    val nameWithExtension: String
        get() = documentFileCompat.nameWithExtension()

    /**
     * Parses the stored string on each call, so each call returns a new Uri built from the same
     * text.
     */
    fun toUri(): Uri {
        return Uri.parse(originalUri)
    }

    /**
     * Returns the same result as toUri().
     */
    fun getOriginalUriAsUri(): Uri = toUri()

    // The checks under the call form the views use (the JVM names differ from the getters').
    @JvmName("isAudioCall") fun isAudio() = isAudio
    @JvmName("isCodeCall") fun isCode() = isCode
    @JvmName("isArchiveCall") fun isArchive() = isArchive
    @JvmName("isSpreadsheetCall") fun isSpreadsheet() = isSpreadsheet
    @JvmName("isImageCall") fun isImage() = isImage
    @JvmName("isPresentationCall") fun isPresentation() = isPresentation
    @JvmName("isPdfCall") fun isPdf() = isPdf
    @JvmName("isTextCall") fun isText() = isText
    @JvmName("isVideoCall") fun isVideo() = isVideo
    @JvmName("isDocumentCall") fun isDocument() = isDocument

    /**
     * All ten flags follow this pattern: the name is read again, then tested against one companion
     * list.
     */
    val isAudio: Boolean
        get() = nameWithExtension.isExtensionValid(audioExtensions)

    val isCode: Boolean
        get() = nameWithExtension.isExtensionValid(codeExtensions)

    val isArchive: Boolean
        get() = nameWithExtension.isExtensionValid(archiveExtensions)

    val isSpreadsheet: Boolean
        get() = nameWithExtension.isExtensionValid(spreadsheetExtensions)

    val isImage: Boolean
        get() = nameWithExtension.isExtensionValid(imageExtensions)

    val isPresentation: Boolean
        get() = nameWithExtension.isExtensionValid(presentationExtensions)

    val isPdf: Boolean
        get() = nameWithExtension.isExtensionValid(pdfExtensions)

    val isText: Boolean
        get() = nameWithExtension.isExtensionValid(textExtensions)

    val isVideo: Boolean
        get() = nameWithExtension.isExtensionValid(videoExtensions)

    val isDocument: Boolean
        get() = nameWithExtension.isExtensionValid(documentExtensions)

    /**
     * The lists overlap, so a ".ogg" name sets both isAudio and isVideo. A ".gif" name sets
     * isVideo and not isImage.
     */
    companion object {
        private val spreadsheetExtensions = listOf("xls", "xlsm", "xlsx")
        private val pdfExtensions = listOf("pdf")
        private val imageExtensions = listOf("png", "jpeg", "jpg", "bmp")

        private val codeExtensions = listOf(
            "asp", "aspx", "axd", "asx", "asmx", "ashx", "c",
            "cpp", "css", "cfm", "yaws", "swf", "h", "html",
            "htm", "xhtml", "jhtml", "jsp", "jspx", "wss",
            "do", "action", "js", "pl", "php", "php4", "php4",
            "phtml", "py", "rb", "rhtml", "shtml", "xml", "rss",
            "svg", "cgi", "dll", "sh", "swift", "vb", "cs",
            "class", "java"
        )
        // Holds "ogg", which videoExtensions also holds.
        private val audioExtensions = listOf(
            "aif", "cda", "mid", "midi", "mp3", "mpa", "ogg",
            "wav", "wma", "wpl"
        )
        private val archiveExtensions = listOf("zip", "tgz", "rar", "7z")
        private val documentExtensions = listOf("doc", "docx")
        private val textExtensions = listOf("txt")
        private val presentationExtensions = listOf("ppt", "pptx")
        // Holds "gif", which imageExtensions lacks, and "ogg", which audioExtensions also holds.
        private val videoExtensions = listOf("flv", "mov", "ogg", "ogv", "gif", "avi", "wmv", "mp4", "mpg", "mpeg", "3gp")
    }
}

