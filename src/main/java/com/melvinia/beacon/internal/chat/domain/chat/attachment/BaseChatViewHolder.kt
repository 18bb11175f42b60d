/*
 * Abstract base for chat row holders: subclasses bind one item of type T and call the helper here
 * to space a row by author grouping. The helper sets the container's top margin and then runs
 * whichever optional callback matches the case, so subclasses can restyle the row after the margin
 * is set.
 */
package com.melvinia.beacon.internal.chat.domain.chat.attachment

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.ui.extensions.changeMarginTop

internal abstract class BaseChatViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {

    abstract fun bind(event: T)

    // Messages following one from the same author sit closer to it than the first message of a group
    fun setupViewDependingOnPreviousMessage(
        container: ViewGroup,
        isPreviousFromSameAuthor: Boolean,
        onPrevious: (() -> Unit)? = null,
        onFirst: (() -> Unit)? = null
    ) {
        // A grouped row gets 6f above it and the first row of a group gets 16f. The matching
        // callback runs only after the margin has been applied.
        if (isPreviousFromSameAuthor) {
            container.changeMarginTop(itemChatMarginTop)
            onPrevious?.invoke()
        } else {
            container.changeMarginTop(itemChatMarginFirstTop)
            onFirst?.invoke()
        }
    }

    /** The same, with the container as receiver. */
    @JvmName("setupContainerDependingOnPreviousMessage")
    fun ViewGroup.setupViewDependingOnPreviousMessage(
        isPreviousFromSameAuthor: Boolean,
        onPrevious: (() -> Unit)? = null,
        onFirst: (() -> Unit)? = null
    ) = setupViewDependingOnPreviousMessage(this, isPreviousFromSameAuthor, onPrevious, onFirst)

    companion object {
        // These are plain floats passed to changeMarginTop, which decides how they are applied to
        // the layout.
        private const val itemChatMarginTop = 6f
        private const val itemChatMarginFirstTop = 16f
    }
}
