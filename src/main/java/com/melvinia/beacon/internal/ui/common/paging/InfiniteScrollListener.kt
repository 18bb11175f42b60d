package com.melvinia.beacon.internal.ui.common.paging

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page when the list is scrolled near its end. One page is asked at a time:
 * after onLoadMore the listener waits until reset() or enable() says the page came back. A page
 * that brought no new rows (it failed) is asked again on the next scroll. An empty list asks for
 * nothing: its first page is on the way (a new search clears the list before asking for it).
 */
internal abstract class InfiniteScrollListener(
    private val layoutManager: LinearLayoutManager
) : RecyclerView.OnScrollListener() {

    private var currentPage = 1
    private var itemCountAtLoad = 0
    private var loading = false
    private var enabled = true

    /**
     * The first call asks for page 2; page 1 is the list shown first.
     */
    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView)

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (!enabled || loading) return
        val totalItemCount = layoutManager.itemCount
        if (totalItemCount == 0) return
        // Waits until the last visible row is within 3 of the end. With 20 rows, that means row 17
        // or later.
        if (layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD < totalItemCount) return
        // Moves to the next page only when rows were added since the last ask; otherwise the same
        // page is asked again.
        if (totalItemCount > itemCountAtLoad) currentPage++
        itemCountAtLoad = totalItemCount
        loading = true
        onLoadMore(currentPage, totalItemCount, recyclerView)
    }

    /**
     * Also clears loading, so a page still on the way no longer blocks the next ask.
     */
    fun enable() {
        enabled = true
        loading = false
    }

    /**
     * Stops asking until enable() or resetState(); loading is left as it was.
     */
    fun disable() {
        enabled = false
    }

    /** The asked page came back, or failed: the next scroll may ask again. */
    fun reset() {
        loading = false
    }

    /** Starts a new list from page 1. */
    fun resetState() {
        currentPage = 1
        itemCountAtLoad = 0
        loading = false
        enabled = true
    }

    private companion object {
        /**
         * Rows left below the last visible one when the next page is asked for.
         */
        const val VISIBLE_THRESHOLD = 3
    }
}
