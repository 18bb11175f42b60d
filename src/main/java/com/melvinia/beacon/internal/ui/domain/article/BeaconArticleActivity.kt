/*
 * Shows help articles as a stack of cards and closes itself when the stack empties or the first
 * load fails. onCreate reads the article id from the intent and dispatches OpenArticle to a view
 * model that Koin resolves with the ARTICLE destination name as qualifier. renderState maps each
 * result onto the loading view, the card stack, the custom-tabs launcher or the failure paths. The
 * adapter's close, link and related-article callbacks feed back into dispatch, so the adapter must
 * exist before the first dispatch, which is why onCreate calls observeState before loadArticle.
 */
package com.melvinia.beacon.internal.ui.domain.article

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import com.melvinia.beacon.destination.BeaconDestination
import com.melvinia.beacon.data.store.BaseViewModel
import com.melvinia.beacon.data.store.ViewEffect
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.action.model.ArticleAction
import com.melvinia.beacon.action.model.ArticleResult
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearch
import com.melvinia.beacon.internal.core.model.BeaconSuggestionArticle
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.CustomTabsLauncher
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.common.widget.stack.CardStackView
import com.melvinia.beacon.internal.ui.extensions.finishWithResult
import com.melvinia.beacon.internal.ui.extensions.handleUpFromSecondary
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.isMoreThanOne
import com.melvinia.beacon.internal.ui.extensions.isZero
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

internal class BeaconArticleActivity : BeaconBaseActivity() {

    companion object {
        /**
         * Both createIntent overloads store only the article id under this key, and onCreate
         * requires it to be present.
         */
        private val articleIdExtraKey = "com.melvinia.beacon.ARTICLE_ID"

        fun createIntent(context: Context, article: BeaconArticleSearch): Intent {
            return Intent(context, BeaconArticleActivity::class.java).apply {
                putExtra(BeaconArticleActivity.articleIdExtraKey, article.id)
            }
        }

        fun createIntent(context: Context, article: BeaconSuggestionArticle): Intent {
            return Intent(context, BeaconArticleActivity::class.java).apply {
                putExtra(BeaconArticleActivity.articleIdExtraKey, article.id)
            }
        }
    }

    private val qualifier = named(BeaconDestination.ARTICLE.name)
    override val viewModel by lazy {
        getViewModel<BaseViewModel>(qualifier)
    }

    private val externalLinkHandler by lazy {
        getKoin().get<CustomTabsLauncher>()
    }

    /**
     * Lazy lookups only work after setContentView in onCreate has inflated the layout.
     */
    private val articleStack by lazy { findViewById<CardStackView>(R.id.article_card_stack_view) }
    private val loading by lazy { findViewById<BeaconLoadingView>(R.id.article_loading_view) }

    private lateinit var articleAdapter: BeaconArticleAdapter

    /**
     * With no card on screen there is nothing to keep showing, so the activity finishes with
     * result 2002; otherwise the existing cards stay and a snackbar reports the failure.
     */
    private fun handleLoadFailure() {
        loading.hide()
        if (articleAdapter.isEmpty()) {
            finishWithResult(2002)
        } else {
            articleStack.snack(stringResolver.getArticleLoadFailedMessage())
        }
    }

    private fun showMessageAndFinish() {
        loading.hide()
        // The snackbar is anchored on the window's content view rather than the card stack.
        window.decorView.findViewById<ViewGroup>(android.R.id.content)
            .snack(stringResolver.getArticleNotFoundMessage())

        // Finishing is delayed by 2000 ms so the not-found snackbar is visible before the activity
        // closes.
        Handler().postDelayed({
            finishWithResult(2002)
        }, 2000)
    }

    private fun showLoading() {
        loading.show()
    }

    private fun appendArticles(articles: List<BeaconArticle>) {
        // Adds every article except the last, in reverse order; for [A, B, C] this adds [B, A],
        // and showArticles then inserts C separately.
        articleAdapter.addAll(articles.subList(0, articles.lastIndex).reversed())
    }

    private fun dispatchLinkClick(url: String) {
        // The card returned by getFirstArticle is taken as the one being read, and its
        // linkedArticleIds travel with the URL.
        val shownArticle = articleAdapter.getFirstArticle()

        viewModel.dispatch(ArticleAction.OpenArticleLinks(url, shownArticle.linkedArticleIds))
    }

    private fun showArticles(articles: List<BeaconArticle>) {
        // The earlier articles are only added when the adapter is still empty and more than one
        // article arrived, so later results do not add them a second time; a single article skips
        // straight to insertArticle.
        if (articleAdapter.count.isZero() && articles.size.isMoreThanOne()) {
            appendArticles(articles)
        }
        loading.hide()
        articleStack.show()
        articleAdapter.insertArticle(articles.last())
    }

    private fun observeState() {
        // Creates the adapter that later render calls use; articleAdapter is lateinit, so touching
        // it before this runs throws.
        articleAdapter = BeaconArticleAdapter(
            context = this,
            closeClick = { index ->
                viewModel.dispatch(ArticleAction.Dismissed)
                articleAdapter.removeArticle(index)
                if (articleAdapter.isEmpty()) {
                    // Closing the last remaining card ends the activity.
                    finishWithoutAnimation()
                }
            },
            linkClick = { url ->
                dispatchLinkClick(url)
            },
            relatedArticleClick = { id ->
                loadArticle(id)
            },
            stringResolver = stringResolver,
            colours = colours
        )
        articleStack.setAdapter(articleAdapter)
    }

    override fun finishWithoutAnimation() {
        finish()
        // A zero enter and exit animation after finish suppresses the usual closing transition.
        overridePendingTransition(0, 0)
    }

    override fun initViews() {
        // no-op
    }

    override fun renderState(state: ViewState) {
        when (state) {
            is ViewState.Loading -> showLoading()
            is ArticleResult.Articles -> {
                showArticles(state.articles)
            }
            is ArticleResult.ExternalArticleLink -> externalLinkHandler.openLink(state.url)
            is ArticleResult.ArticleFailure -> handleLoadFailure()
            is ArticleResult.Loading -> showMessageAndFinish()
        }
    }

    override fun renderEvent(event: ViewEffect) {
        // no-op
    }

    fun loadArticle(articleId: String) {
        viewModel.dispatch(ArticleAction.OpenArticle(articleId))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_article)
        observeState()

        // The first article is only requested on a fresh start, not when the activity is recreated
        // from saved state; the !! throws if the intent lacks the id extra.
        if (savedInstanceState == null) {
            val articleId = intent.getStringExtra(articleIdExtraKey)!!
            loadArticle(articleId)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up and the close menu item take different exits: handleUpFromSecondary versus
                // finishWithResult with its default result.
                handleUpFromSecondary()
                true
            }
            R.id.menu_close -> {
                finishWithResult()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
