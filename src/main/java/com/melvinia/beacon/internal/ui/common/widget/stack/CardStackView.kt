package com.melvinia.beacon.internal.ui.common.widget.stack

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.widget.Adapter
import android.widget.FrameLayout

/**
 * Stack of cards drawn from an adapter: item 0 lies on top, the others under it in order. The
 * stack is rebuilt whenever the adapter's data changes.
 */
internal class CardStackView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var adapter: Adapter? = null

    private val observer = object : DataSetObserver() {
        // Changes and invalidation both rebuild the whole stack.
        override fun onChanged() = renderCards()
        override fun onInvalidated() = renderCards()
    }

    fun setAdapter(adapter: Adapter) {
        // Unregisters from the old adapter first, so its changes no longer rebuild this stack.
        this.adapter?.unregisterDataSetObserver(observer)
        this.adapter = adapter
        adapter.registerDataSetObserver(observer)
        renderCards()
    }

    private fun renderCards() {
        // Views are cleared before the adapter check, so a missing adapter or an empty one leaves
        // no cards.
        removeAllViews()
        val adapter = adapter ?: return
        // The last item is added first, so item 0 ends up drawn above the others.
        for (position in adapter.count - 1 downTo 0) {
            // convertView is null, so the adapter builds every view afresh on each rebuild.
            addView(adapter.getView(position, null, this))
        }
    }
}
