/*
 * Attachment helpers that find a DocumentFile's extension, reject blocked extensions, build a file
 * name that carries an extension, test Uri schemes and open a local file through a view intent.
 * extension() looks first at the name and then at the MIME type. isValidExtension and
 * nameWithExtension both rely on it.
 */
package com.melvinia.beacon.internal.ui.extensions

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import com.melvinia.beacon.attachment.AttachmentIntents
import androidx.documentfile.provider.DocumentFile
import java.io.File

/**
 * All entries are lowercase, and the input is lowercased before lookup, so the match ignores case.
 */
private val invalidExtensions = arrayOf(
    "gzquar",
    "zix",
    "swf",
    "sys",
    "lnk",
    "js",
    "com",
    "ozd",
    "ws",
    "aru",
    "bat",
    "drv",
    "pif",
    "bin",
    "dev",
    "vexe",
    "386",
    "php3",
    "vb",
    "vxd",
    "pcx",
    "dxz",
    "sop",
    "boo",
    "cla",
    "cih",
    "s7p",
    "exe_renamed",
    "smtmp",
    "hlw",
    "dyz",
    "fag",
    "dlb",
    "mfu",
    "lik",
    "dyv",
    "bxz",
    "wsc",
    "ska",
    "dllx",
    "fjl",
    "txs",
    "cfxxe",
    "xdu",
    "spam",
    "iws",
    "nls",
    "cxq",
    "dbd",
    "xlv",
    "tko",
    "bhx",
    "atm",
    "vzr",
    "lkh",
    "hsq",
    "bmw",
    "ssy",
    "aepl",
    "dx",
    "lok",
    "plc",
    "bqf",
    "pr",
    "aut",
    "capxml",
    "exe",
    "dmg"
)

/**
 * The text after the last dot of the name is kept as written, so "report.PDF" gives "PDF". A name
 * without a dot falls back to the MIME type's registered extension, so "photo" with image/jpeg
 * gives "jpg". With no known type the result is "".
 */
internal fun DocumentFile.extension(): String {
    if (this.extension.isNullOrEmpty()) {
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        if (ext.isNullOrEmpty()) {

            return if (fileName.contains(".", ignoreCase = true))
                fileName.substring(fileName.lastIndexOf(".") + 1)
            else
                ""
        }
        return ext
    }
    return this.extension
}

/** A document file's name, its extension from that name, and its MIME type. */
private val DocumentFile.fileName: String
    get() = name ?: ""

private val DocumentFile.extension: String
    get() = fileName.substringAfterLast(".", "")

private val DocumentFile.mimeType: String?
    get() = type

/**
 * A null intent gives null instead of throwing.
 */
internal fun Intent?.getDataUri(): Uri? = this?.data

internal fun Uri.isContentScheme(): Boolean =
    this.scheme == ContentResolver.SCHEME_CONTENT

internal fun Uri.isFileScheme(): Boolean =
    this.scheme == ContentResolver.SCHEME_FILE

internal fun String.isValidAttachmentExtension(): Boolean =
    !invalidExtensions.contains(this.toLowerCase())

internal fun DocumentFile.isValidExtension() = extension().isValidAttachmentExtension()

internal fun DocumentFile.nameWithExtension(): String {
    // A name that already contains a dot is returned unchanged. Otherwise extension() is appended,
    // so "photo" of type image/png becomes "photo.png", and with no known type it becomes
    // "photo.".
    return if (fileName.contains(".", ignoreCase = true)) fileName else fileName + "." + extension()
}

internal fun Activity.openFile(file: File, ifFails: (Exception) -> Unit) {
    // Any exception from building or starting the view intent, such as having no app to handle it,
    // goes to ifFails instead of propagating.
    return try {
        // Request code of the opened file result
        startActivityForResult(AttachmentIntents.createViewIntent(applicationContext, file), 1010)
    } catch (e: Exception) {
        ifFails(e)
    }
}
