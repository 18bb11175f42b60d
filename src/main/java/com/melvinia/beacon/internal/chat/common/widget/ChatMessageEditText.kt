/*
 * An EditText that accepts images committed by the soft keyboard and passes their content URI to
 * mediaListener. onCreateInputConnection advertises PNG, GIF, JPEG and WebP and wraps the input
 * connection with inputContentCallback. The callback asks for read permission when the keyboard
 * grants it, rejects other MIME types and otherwise reports the URI.
 */
package com.melvinia.beacon.internal.chat.common.widget

import android.content.ClipDescription
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat

internal class ChatMessageEditText(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatEditText(context, attrs) {

    var mediaListener: MediaListener? = null

    private fun supportsContentCommit(flags: Int): Boolean {
        // The read-permission flag is only checked on API 25 (N_MR1) and up; below that this
        // returns false and no permission is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            if (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0) {
                return true
            }
        }
        return false
    }

    private fun hasNoSupportedMimeType(description: ClipDescription): Boolean {
        val imageMimeTypes = mutableListOf<String>()

        // The result is true only when none of the four supported types match the description.
        supportedMimeTypes.forEach { mimeType ->
            if (description.hasMimeType(mimeType)) {
                imageMimeTypes.add(mimeType)
            }
        }

        return imageMimeTypes.isEmpty()
    }

    override fun onCreateInputConnection(editorInfo: EditorInfo): InputConnection {
        // The !! throws if the parent returns no connection.
        val inputConnection = super.onCreateInputConnection(editorInfo)!!
        EditorInfoCompat.setContentMimeTypes(editorInfo, supportedMimeTypes)

        return InputConnectionCompat.createWrapper(
            inputConnection,
            editorInfo,
            inputContentCallback
        )
    }

    // Accepts rich content (images) committed by the keyboard
    private val inputContentCallback =
        InputConnectionCompat.OnCommitContentListener { inputContentInfo, flags, _ ->
            if (supportsContentCommit(flags)) {
                try {
                    inputContentInfo.requestPermission()
                } catch (e: Exception) {
                    // Returning false tells the keyboard that the content was not accepted.
                    return@OnCommitContentListener false
                }
            }

            if (hasNoSupportedMimeType(inputContentInfo.description)) {
                return@OnCommitContentListener false
            }

            // With no listener set, the content is still reported as accepted but is not passed
            // on.
            mediaListener?.onMediaSelected(inputContentInfo.contentUri)
            true
        }

    companion object {
        private val supportedMimeTypes = arrayOf(
            "image/png",
            "image/gif",
            "image/jpeg",
            "image/webp"
        )
    }
}
