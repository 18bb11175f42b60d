/*
 * Keeps a collapsible list of attachment rows in step with AttachmentState events. render passes
 * each event on. Added inflates a row the first time a file name is seen, or rebinds the existing
 * row, and Deleted removes both the row and its map entry. The map from file name to row drives
 * the title count, getAttachments and totalAttachments. The whole view is shown when its first row
 * is added and hidden when its last row is removed, and onFinishInflate must run before any other
 * call because it inflates the children that the lazy lookups find.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.melvinia.beacon.action.model.AttachmentFile
import com.melvinia.beacon.action.model.AttachmentState
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.internal.ui.common.BeaconStringResolver
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import org.koin.core.inject

internal class BeaconAttachmentsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), BeaconKoinComponent {

    private val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }
    private val root: LinearLayout by lazy { findViewById<LinearLayout>(R.id.attachments_root) }
    private val expandablePanel: View by lazy { findViewById<View>(R.id.attachments_header) }
    private val expandableIcon: View by lazy { findViewById<View>(R.id.attachments_expand_icon) }
    private val attachmentsTitle: TextView by lazy { findViewById<TextView>(R.id.attachments_title) }

    // Maps an attachment's file name to its view representation
    var attachments: MutableMap<String, BeaconAttachmentsItemView> = hashMapOf()

    private val stringResolver: BeaconStringResolver by inject()

    /**
     * Returns the attachment each row last bound, in the map's iteration order, which for the
     * default hashMapOf is not the order in which they were added.
     */
    fun getAttachments(): List<AttachmentFile> {
        return attachments
            .entries
            .map { it.value.attachment }
    }

    fun totalAttachments(): Int = attachments.keys.size

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The section layout is inflated into this view here, so the lazy child lookups above only
        // work once this has run.
        View.inflate(context, R.layout.hs_beacon_view_beacon_attachments, this)

        expandablePanel.setOnClickListener {
            // The header toggles the list body. On each click the icon turns a further 180 degrees
            // over 200 ms, so it flips between two orientations.
            if (root.visibility == View.VISIBLE) {
                hide(root)
            } else {
                show(root)
            }

            expandableIcon
                .animate()
                .rotationBy(180f)
                .setDuration(200)
        }
    }

    private fun deleteAttachment(deleted: AttachmentState.Deleted) {
        val fileName = deleted.fileName
        // An unknown file name removes nothing, but the title is still refreshed below.
        attachments[fileName]?.let {
            removeAttachmentView(it)
            attachments.remove(fileName)
        }

        // This call runs after the map entry is gone, so the title shows the reduced count, for
        // example 2 after the third of 3 attachments is deleted.
        updateTitle()
    }

    private fun removeAttachmentView(view: View) {
        root.removeView(view)

        // Once the last row leaves, the whole section is hidden instead of showing an empty list.
        if (root.childCount == 0) {
            hide(this)
        } else {
            updateTitle()
        }
    }

    private fun addAttachment(
        attachment: AttachmentFile,
        deleteClick: (String) -> Unit,
        itemClick: (AttachmentFile) -> Unit
    ) {
        // For example, Added for report.pdf with no entry inflates a row, stores it under
        // report.pdf and appends it. A second Added for report.pdf finds that row and only rebinds
        // it.
        val view = attachments[attachment.nameWithExtension]
            ?: (inflater.inflate(R.layout.hs_beacon_view_attachment_item, this, false) as BeaconAttachmentsItemView).also {
                attachments.put(attachment.nameWithExtension, it)

                addAttachmentView(view = it)
            }

        view.bind(attachment, deleteClick, itemClick)
    }

    private fun addAttachmentView(view: View) {
        // The map entry is stored before this call, so the title already counts the new row. The
        // section is shown only when the list was empty before this row.
        updateTitle()

        if (root.childCount == 0) {
            show(this)
        }

        root.addView(view)
    }

    private fun renderAttachment(
        state: AttachmentState,
        itemClick: (AttachmentFile) -> Unit,
        deleteClick: (String) -> Unit
    ) {
        when (state) {
            is AttachmentState.Deleted -> deleteAttachment(state)
            is AttachmentState.Added -> addAttachment(
                attachment = state.attachment,
                deleteClick = deleteClick,
                itemClick = itemClick
            )
        }
    }

    private fun updateTitle() {
        attachmentsTitle.text = stringResolver.getAttachmentsSectionTitle(attachments.size)
    }

    fun render(
        attachmentState: AttachmentState,
        itemClick: (AttachmentFile) -> Unit,
        deleteClick: (String) -> Unit
    ) {
        renderAttachment(
            state = attachmentState,
            itemClick = itemClick,
            deleteClick = deleteClick
        )
    }
}
