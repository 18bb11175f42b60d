/*
 * Shows one attachment row with the file name, its formatted size, a delete button and a type
 * icon. bind stores the attachment and fills the texts. It then wires the delete button to report
 * the file name with extension and the whole row to report the attachment, and finally picks the
 * icon. The child views are looked up lazily, so they resolve on their first use in bind, after
 * the row's layout has been inflated.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.melvinia.beacon.action.model.AttachmentFile
import com.melvinia.beacon.attachment.FileSizeFormatter
import com.melvinia.beacon.internal.ui.extensions.setThumbnailFromURI
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R

internal class BeaconAttachmentsItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Each lookup runs once, on first access, and touching these before the row's children exist
     * makes the lookup fail.
     */
    private val fileName: TextView by lazy { findViewById<TextView>(R.id.compose_attachments_file_name) }
    private val fileSize: TextView by lazy { findViewById<TextView>(R.id.compose_attachments_file_size) }
    private val mediaType: ImageView by lazy { findViewById<ImageView>(R.id.compose_attachments_media_type_icon) }
    private val delete: ImageView by lazy { findViewById<ImageView>(R.id.compose_attachments_delete) }

    /**
     * Set by bind, and reading it before the first bind throws
     * UninitializedPropertyAccessException. BeaconAttachmentsView reads it back when it lists its
     * attachments.
     */
    lateinit var attachment: AttachmentFile

    /**
     * The checks run top to bottom and the first true one picks the icon and tint, so a file that
     * matches more than one predicate gets the earlier branch. A file that matches none gets the
     * generic attachment icon.
     */
    private fun setupMediaTypeIcon(attachment: AttachmentFile) {
        when {
            attachment.isPdf() -> {
                mediaType.setImageResource(R.drawable.hs_beacon_ic_media_type_pdf)
                mediaType.setColorFilter(ContextCompat.getColor(context, R.color.hs_beacon_pdf_attachment))
            }
            attachment.isImage() -> {
                // For images we use their thumbnail
                mediaType.setThumbnailFromURI(attachment.getOriginalUriAsUri(), context)
                // A transparent filter replaces any tint left from an earlier bind of this row, so
                // the thumbnail keeps its own colors.
                mediaType.setColorFilter(ContextCompat.getColor(context, R.color.hs_beacon_transparent))
            }
            attachment.isSpreadsheet() -> {
                mediaType.setImageResource(R.drawable.hs_beacon_ic_media_type_excel)
                mediaType.setColorFilter(ContextCompat.getColor(context, R.color.hs_beacon_excel_attachment))
            }
            attachment.isVideo() -> {
                mediaType.setImageResource(R.drawable.hs_beacon_ic_media_type_video)
                mediaType.setColorFilter(ContextCompat.getColor(context, R.color.hs_beacon_attachment_icon))
            }
            attachment.isAudio() -> {
                mediaType.setImageResource(R.drawable.hs_beacon_ic_media_type_audio)
                mediaType.setColorFilter(ContextCompat.getColor(context, R.color.hs_beacon_attachment_icon))
            }
            attachment.isPresentation() -> {
                mediaType.setImageResource(R.drawable.hs_beacon_ic_media_type_ppt)
                mediaType.setColorFilter(ContextCompat.getColor(context, R.color.hs_beacon_ppt_attachment))
            }
            attachment.isCode() -> {
                mediaType.setImageResource(R.drawable.hs_beacon_ic_media_type_code)
                mediaType.setColorFilter(ContextCompat.getColor(context, R.color.hs_beacon_attachment_icon))
            }
            attachment.isDocument() -> {
                mediaType.setImageResource(R.drawable.hs_beacon_ic_media_type_word)
                mediaType.setColorFilter(ContextCompat.getColor(context, R.color.hs_beacon_word_attachment))
            }
            attachment.isArchive() -> {
                mediaType.setImageResource(R.drawable.hs_beacon_ic_media_type_zip)
                mediaType.setColorFilter(ContextCompat.getColor(context, R.color.hs_beacon_attachment_icon))
            }
            attachment.isText() -> {
                mediaType.setImageResource(R.drawable.hs_beacon_ic_media_type_text)
                mediaType.setColorFilter(ContextCompat.getColor(context, R.color.hs_beacon_attachment_icon))
            }
            else -> {
                mediaType.setImageResource(R.drawable.hs_beacon_ic_media_type_attachment)
                mediaType.setColorFilter(ContextCompat.getColor(context, R.color.hs_beacon_attachment_icon))
            }
        }
    }

    fun bind(
        attachment: AttachmentFile,
        deleteClick: (String) -> Unit,
        itemClick: (AttachmentFile) -> Unit
    ) {
        this.attachment = attachment

        fileName.text = attachment.nameWithExtension
        // The byte count from the file's length() is turned into readable text by
        // FileSizeFormatter.
        fileSize.text = FileSizeFormatter.format(attachment.documentFileCompat.length())

        // The delete button is made visible on every bind.
        show(delete)

        // Deletion is reported by name with extension, the same key BeaconAttachmentsView uses for
        // its map, while a click on the row passes the full attachment.
        delete.setOnClickListener { deleteClick.invoke(attachment.nameWithExtension) }
        setOnClickListener { itemClick.invoke(attachment) }

        setupMediaTypeIcon(attachment)
    }
}
