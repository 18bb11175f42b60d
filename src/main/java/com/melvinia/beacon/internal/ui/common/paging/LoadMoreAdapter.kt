/*
 * Backs a RecyclerView list that can show a trailing loading row after its items. Subclasses
 * supply the item view holder and the item view type, while the adapter keeps the items and a
 * loadingMore flag. Both itemCount and the view type at each position are derived from these two,
 * so the last position is the loading row exactly while the flag is set. showLoadingMore and
 * hideLoadingMore should alternate, because each one reports a row change while the count only
 * moves when the flag really flips. Item rows are bound with the click callback, and the loading
 * row gets an indeterminate, tinted spinner.
 */
package com.melvinia.beacon.internal.ui.common.paging

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.ui.R

internal abstract class LoadMoreAdapter<T : Any>(
    private val itemClick: (T) -> Unit,
    loadingMore: Boolean = false,
    private val beaconColours: BeaconColours
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // The loading row always starts hidden; it is toggled through showLoadingMore()/hideLoadingMore()
    private var loadingMore = false
    private val items = mutableListOf<T>()
    abstract fun createItemViewHolder(parent: ViewGroup): BindableViewHolder<T>
    // Each subclass gives its row layout under one of these two names.
    open fun getItemType(): Int = getItemLayout()
    /**
     * The two defaults call each other, so a subclass that overrides neither recurses without end.
     */
    open fun getItemLayout(): Int = getItemType()

    internal fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    internal fun addItems(moreResults: List<T>) {
        // Index of the last item before the append; the new items start right after it, ahead of
        // the loading row when it is shown.
        val sizeBeforeAddingResults = items.size - 1
        items.addAll(moreResults)
        // With zero or one prior items the value is below 1 and the whole list is refreshed. For
        // example, 3 items plus 2 new gives 2, so positions 3 and 4 are reported as inserted.
        if (sizeBeforeAddingResults < 1) {
            notifyDataSetChanged()
        } else {
            notifyItemRangeInserted(sizeBeforeAddingResults + 1, moreResults.size)
        }
    }

    internal fun getItems(): MutableList<T> = items

    internal fun hideLoadingMore() {
        // Read before clearing the flag, because lastIndex drops by one once loadingMore is false.
        val loadingIndex = lastIndex
        loadingMore = false
        notifyItemRemoved(loadingIndex)
    }

    internal fun showLoadingMore() {
        loadingMore = true
        notifyItemInserted(lastIndex)
    }

    private val lastIndex: Int
        get() = itemCount - 1

    private fun isLoadingMoreShown(): Boolean =
        loadingMore

    override fun getItemCount(): Int =
        items.size + if (isLoadingMoreShown()) 1 else 0

    /**
     * The loading row uses its layout resource id as its view type. onCreateViewHolder and
     * onBindViewHolder tell rows apart by comparing the type with getItemType().
     */
    override fun getItemViewType(position: Int): Int =
        if (isLoadingMoreShown() && position == lastIndex) R.layout.hs_beacon_view_list_loading_more_item else getItemType()


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == getItemType()) {
            val item = getItem(position)
            (holder as BindableViewHolder<T>).bind(item, itemClick)
        } else {
            (holder as LoadingMoreViewHolder).bind()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == getItemType()) {
            createItemViewHolder(parent)
        } else {
            val view = inflater.inflate(R.layout.hs_beacon_view_list_loading_more_item, parent, false)
            LoadingMoreViewHolder(view, beaconColours)
        }
    }

    private fun getItem(position: Int): T =
        items[position]

    internal class LoadingMoreViewHolder(
        view: View,
        private val beaconColours: BeaconColours
    ) : RecyclerView.ViewHolder(view) {
        private val loadingIndicator: ProgressBar = view.findViewById(R.id.beacon_list_loading)

        fun bind() {
            loadingIndicator.isIndeterminate = true
            loadingIndicator.applyBeaconColor(beaconColours)
        }
    }

    internal abstract class BindableViewHolder<U : Any>(
        view: View
    ) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: U, itemClick: (U) -> Unit)
    }
}
