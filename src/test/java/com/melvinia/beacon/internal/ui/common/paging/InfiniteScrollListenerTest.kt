/*
 * Drives InfiniteScrollListener through a layout manager whose item count and last visible
 * position are set by hand. onScrolled is called directly, and the page numbers handed to
 * onLoadMore are recorded. A last test checks that LoadMoreAdapter inserts new items ahead of its
 * loading row.
 */
package com.melvinia.beacon.internal.ui.common.paging

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.ui.common.BeaconColours
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InfiniteScrollListenerTest {

    private val context = RuntimeEnvironment.getApplication()

    /** A list of [count] rows scrolled so that row [last] is the last one seen. */
    private class Rows(context: android.content.Context) : LinearLayoutManager(context) {
        var count = 10
        var last = 0
        override fun getItemCount() = count
        override fun findLastVisibleItemPosition() = last
    }

    private val rows = Rows(context)
    private val asked = mutableListOf<Int>()
    private val listener = object : InfiniteScrollListener(rows) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            asked += page
        }
    }

    private fun scrollTo(last: Int) {
        rows.last = last
        // A downward scroll of 10 on a new RecyclerView; only the layout manager's numbers feed
        // the listener.
        listener.onScrolled(RecyclerView(context), 0, 10)
    }

    @Test
    fun `the end of the list asks the next page once, then the one after`() {
        // Row 2 of 10 is not near the end, so nothing is asked.
        scrollTo(2)
        // Row 9 is the last of 10, so page 2 is asked.
        scrollTo(9)
        // Still loading page 2, so the same position asks nothing.
        scrollTo(9)
        rows.count = 20
        listener.reset()
        // After reset with 20 rows, reaching row 19 asks page 3, which gives [2, 3].
        scrollTo(19)
        assertEquals(listOf(2, 3), asked)
    }

    @Test
    fun `a page that brought no rows is asked again`() {
        scrollTo(9)
        // reset without new rows leaves the count at 10, so row 9 asks page 2 again.
        listener.reset()
        scrollTo(9)
        assertEquals(listOf(2, 2), asked)
    }

    @Test
    fun `a disabled list asks nothing until a new search, whose emptied list waits for its first page`() {
        listener.disable()
        // While disabled, reaching the end asks nothing.
        scrollTo(9)
        listener.resetState()
        rows.count = 0
        // An emptied list with no visible row (-1) asks nothing while it waits for its first page.
        scrollTo(-1)
        rows.count = 10
        // Once 10 rows are back, the end asks page 2, the only page recorded.
        scrollTo(9)
        assertEquals(listOf(2), asked)
    }

    @Test
    fun `items added while the loading row shows are inserted ahead of it`() {
        // Every colour lookup returns 0.
        val colours = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BeaconColours::class.java)) { _, _, _ -> 0 } as BeaconColours
        val adapter = object : LoadMoreAdapter<String>({}, false, colours) {
            override fun createItemViewHolder(parent: ViewGroup) = throw UnsupportedOperationException()
            override fun getItemType() = 1
        }
        val inserted = mutableListOf<Int>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted += positionStart }
        })
        // Expected [2, 2]: the loading row goes in after a and b at 2, then c goes in at 2, ahead
        // of the loading row.
        adapter.addItems(listOf("a", "b"))
        adapter.showLoadingMore()
        adapter.addItems(listOf("c"))
        assertEquals(listOf(2, 2), inserted)
    }
}
