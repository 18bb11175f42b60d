package com.melvinia.beacon.internal.ui.common.widget.refreshlayout

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Tells the refresh layout whether its content can still scroll up, for content that is not its
 * direct scrolling child; while it can, a pull scrolls the content instead of refreshing.
 */
interface ViewDelegate {
    fun canScrollUp(): Boolean
}

class DelegatedSwipeRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SwipeRefreshLayout(context, attrs) {

    /**
     * Null until setViewDelegate is called; it is held until replaced.
     */
    private var viewDelegate: ViewDelegate? = null

    fun setViewDelegate(viewDelegate: ViewDelegate) {
        this.viewDelegate = viewDelegate
    }

    /**
     * Without a delegate, the layout's own check of its direct child is used.
     */
    override fun canChildScrollUp(): Boolean =
        viewDelegate?.canScrollUp() ?: super.canChildScrollUp()
}
