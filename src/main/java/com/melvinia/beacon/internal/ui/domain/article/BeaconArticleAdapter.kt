/*
 * Inflates each article card itself rather than using the layout id passed to ArrayAdapter, and
 * caches the card's child views in a ViewHolder stored in the view tag. getView binds the card's
 * title, close button, web view content and related-article rows. It hands the holder a loading
 * callback that the web view drives, and that callback toggles between the spinner and the
 * content. Clicks are forwarded to the constructor lambdas: close passes the list position, links
 * pass a URL, and related rows pass the related article id.
 */
package com.melvinia.beacon.internal.ui.domain.article

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconRelatedArticle
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.ProgressState
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.bindPreviewText
import com.melvinia.beacon.internal.ui.extensions.fadeIn
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.invisible
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R

/**
 * List adapter responsible for creating the views for all of the [BeaconArticle]s.
 * Handles the creation of all of the child views like the related articles.
 */
internal class BeaconArticleAdapter(
    context: Context,
    layoutResId: Int = 0, // Doesn't matter, we inflate the view ourselves.
    private val closeClick: (Int) -> Unit,
    private val linkClick: (String) -> Unit,
    private val relatedArticleClick: (String) -> Unit,
    private val stringResolver: BeaconStrings,
    private val colours: ProgressState
) : ArrayAdapter<BeaconArticle>(context, layoutResId) {

    /**
     * This requires at least one item. Because insertArticle adds at the front, index 0 holds the
     * most recently inserted article.
     */
    internal fun getFirstArticle(): BeaconArticle {
        return getItem(0)!!
    }

    /**
     * The item is removed by object, so the first equal article in the list goes, not necessarily
     * the one at this position if duplicates exist.
     */
    internal fun removeArticle(position: Int) {
        remove(getItem(position))
    }

    internal fun insertArticle(article: BeaconArticle) {
        insert(article, 0)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        // A recycled view already carries its holder in the tag, so child lookups and the holder
        // are created only once per inflated card.
        if (null == convertView) {
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(R.layout.hs_beacon_view_article_card, parent, false)
            holder = ViewHolder(view, colours, stringResolver)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        val article = getItem(position)!!
        holder.bind(
            article,
            closeClick,
            linkClick,
            relatedArticleClick,
            {
                // The callback captures this holder and this article, so the related section is
                // faded back in after loading only when the bound article has related items.
                holder.setLoading(it, article.related.isNotEmpty())
            },
            position
        )
        return view
    }

    /**
     *  ViewHolder to manage manual view inflation and related articles visibility.
     */
    internal class ViewHolder(
        view: View,
        private val beaconColours: ProgressState,
        private val stringResolver: BeaconStrings
    ) {

        /**
         * Every child view is looked up once here, so each bind only reassigns text, listeners and
         * visibility.
         */
        private val relatedSectionTitle: TextView = view.findViewById(
            R.id.related_article_section_title
        )
        private val articleTitle: TextView = view.findViewById(
            R.id.article_title
        )
        private val closeButton: FloatingActionButton = view.findViewById(
            R.id.article_close
        )
        private val loadingIndicator: ProgressBar = view.findViewById(
            R.id.beacon_content_loading
        )
        private val articleView: BeaconArticleWebView = view.findViewById(
            R.id.article_view
        )
        private val relatedContainer: LinearLayout = view.findViewById(
            R.id.article_related_container
        )
        private val relatedDivider: View = view.findViewById(
            R.id.article_related_divider
        )

        /**
         * Clears the container first, so binding a recycled view drops the rows of its last article.
         */
        private fun populateRelatedArticles(
            title: String,
            relatedArticles: List<BeaconRelatedArticle>,
            relatedClick: (String) -> Unit
        ) {
            val inflater = LayoutInflater.from(relatedContainer.context)
            relatedSectionTitle.text = title
            // The removal must come before the loop, or a recycled card would show its previous
            // article's rows followed by the new ones.
            relatedContainer.removeAllViews()
            for (nextRelated in relatedArticles) {
                val relatedItem = inflater.inflate(
                    R.layout.hs_beacon_view_releated_article_item,
                    relatedContainer,
                    false
                )
                val itemTitle = relatedItem.findViewById<TextView>(R.id.related_article_title)
                val itemSummary = relatedItem.findViewById<TextView>(R.id.related_article_preview)
                itemTitle.text = nextRelated.name
                nextRelated.preview.bindPreviewText(itemSummary)
                // The related id is stored as the row tag and read back in the listener, and the
                // cast there assumes the id is a String.
                relatedItem.tag = nextRelated.id
                relatedItem.setOnClickListener {
                    relatedClick(it.tag as String)
                }
                relatedContainer.addView(relatedItem)
            }
        }

        internal fun hideRelated() {
            relatedContainer.hide()
            relatedDivider.hide()
        }

        fun bind(
            article: BeaconArticle,
            closeClick: (Int) -> Unit,
            linkClick: (String) -> Unit,
            relatedClick: (String) -> Unit,
            loading: (Boolean) -> Unit,
            position: Int
        ) {
            articleTitle.text = article.name
            // The listener is replaced on every bind, so a recycled card reports its current
            // position rather than the one it was first bound at.
            closeButton.setOnClickListener { closeClick(position) }
            articleView.loadArticle(article, linkClick, loading)

            // A non-empty list is only filled here, not made visible. setLoading fades the divider
            // and container in once loading ends.
            if (article.related.isEmpty()) {
                hideRelated()
            } else {
                populateRelatedArticles(
                    stringResolver.relatedArticlesLabel,
                    article.related,
                    relatedClick
                )
            }
        }

        /**
         * While loading, the web view becomes invisible, so it keeps its layout space, and the
         * related section is hidden. The spinner is shown and tinted on every call. When loading
         * ends, the spinner hides and the web view fades in. With showRelated false, the divider
         * and container stay hidden, for example for an article whose related list is empty.
         */
        fun setLoading(loading: Boolean, showRelated: Boolean) {
            if (loading) {
                articleView.invisible()
                relatedContainer.hide()
                relatedDivider.hide()
                loadingIndicator.show()
                loadingIndicator.applyBeaconColor(beaconColours)
            } else {
                articleView.fadeIn()
                loadingIndicator.hide()
                if (showRelated) {
                    relatedDivider.fadeIn()
                    relatedContainer.fadeIn()
                }
            }
        }
    }
}
