/*
 * Shows article search results in a paged list by supplying the item layout and view holder that
 * LoadMoreAdapter uses for each result. createItemViewHolder inflates the layout returned by
 * getItemLayout. Each ArticleSearchViewHolder looks up its title and preview views once, then
 * fills them in on every bind.
 */
package com.melvinia.beacon.internal.ui.domain.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvinia.beacon.internal.core.model.BeaconArticleSearch
import com.melvinia.beacon.internal.ui.common.ProgressState
import com.melvinia.beacon.internal.ui.common.paging.LoadMoreAdapter
import com.melvinia.beacon.internal.ui.extensions.bindPreviewText
import com.melvinia.beacon.ui.R

internal class ArticleSearchAdapter(
	itemClick: (BeaconArticleSearch) -> Unit,
	beaconColours: ProgressState
) : LoadMoreAdapter<BeaconArticleSearch>(itemClick, false, beaconColours) {

	/**
	 * The view is inflated with attachToRoot false, so the RecyclerView attaches it to the parent
	 * itself.
	 */
	override fun createItemViewHolder(parent: ViewGroup): LoadMoreAdapter.BindableViewHolder<BeaconArticleSearch> =
		ArticleSearchViewHolder(LayoutInflater.from(parent.context).inflate(getItemLayout(), parent, false))

	override fun getItemLayout(): Int = R.layout.hs_beacon_view_search_item

	class ArticleSearchViewHolder(private val view: View) :
		LoadMoreAdapter.BindableViewHolder<BeaconArticleSearch>(view) {

		private val titleView: TextView = view.findViewById(R.id.article_title)
		private val previewView: TextView = view.findViewById(R.id.article_preview)

		override fun bind(articleSearch: BeaconArticleSearch, itemClick: (BeaconArticleSearch) -> Unit) {
			titleView.text = articleSearch.name
			articleSearch.preview.bindPreviewText(previewView)

			// The listener is replaced on each bind, so a recycled row reports only the result it
			// currently shows.
			view.setOnClickListener { itemClick(articleSearch) }
		}
	}
}
