/*
 * Drives the help screens (config routing, suggestions, search and article) under Robolectric
 * against the shared server and the Koin setup that SupportScreens prepares. Each test launches a
 * screen with launch, then polls with until, which idles the main looper between checks, until a
 * view reaches an expected state or a started intent shows up. It then asserts on the started
 * intent's component and extras, on view contents, or on the result code the screen finishes with.
 * Two tests change the environment first: one replaces the BeaconApi binding in Koin, the other
 * switches the stored beacon id.
 */
package com.melvinia.beacon.internal.ui.domain

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Adapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytera.android.server.SupportServer
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.action.model.ArticleAction
import com.melvinia.beacon.action.model.ArticleResult
import com.melvinia.beacon.data.repository.BeaconApi
import com.melvinia.beacon.destination.KoinSetup
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.core.model.BeaconSuggestionArticle
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.widget.stack.CardStackView
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.ui.domain.config.BeaconConfigActivity
import com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.ui.domain.search.BeaconSearchActivity
import com.melvinia.beacon.internal.ui.domain.suggestions.BeaconSuggestionsActivity
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The help screens against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class HelpScreensTest : SupportScreens() {

    /**
     * Peeks rather than pops, so the intent stays queued and the repeated calls in until and in
     * the assertions that follow all see the same started intent; it is null while nothing has
     * been started.
     */
    private fun started(activity: Activity): Intent? = shadowOf(activity).peekNextStartedActivity()

    /**
     * Reads a TextView's current text as a String so it can be compared with plain strings from
     * BeaconStrings.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun cards(activity: Activity) = activity.findViewById<CardStackView>(R.id.article_card_stack_view)

    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.beacon_data_recycler_view)

    @Test
    fun configRoutesToTheSuggestions() {
        // With the default beacon the config screen is expected to start the suggestions screen
        // and finish itself.
        val config = launch(BeaconConfigActivity::class.java)
        until { started(config) != null }
        assertEquals(BeaconSuggestionsActivity::class.java.name, started(config)!!.component!!.className)
        assertTrue(config.isFinishing)
    }

    @Test
    fun configWithDocsOffOpensTheContactFormAsTheRoot() {
        // The current BeaconApi is taken before the override, so the replacement below can
        // delegate to it and still reach the server.
        val api = KoinSetup.koinApp!!.koin.get<BeaconApi>()
        // override = true lets this module replace the existing BeaconApi single; it must be
        // loaded before the config screens launch so that they resolve the replacement.
        KoinSetup.koinApp!!.modules(module(override = true) {
            single<BeaconApi> { object : BeaconApi by api {
                /**
                 * Only fetchConfig changes: the loaded config is copied with docs turned off and
                 * chat turned off inside messaging, and every other call goes straight to the
                 * captured API.
                 */
                override suspend fun fetchConfig() = api.fetchConfig().run { copy(docsEnabled = false, messaging = messaging.copy(chatEnabled = false)) }
            } }
        })
        val contactForm = Intent(app, BeaconConfigActivity::class.java)
            .putExtra(BeaconActivity.EXTRA_SCREEN, BeaconScreenSelector(BeaconScreens.CONTACT_FORM_SCREEN))
        // Runs twice, once with an explicit contact-form selector and once with no intent, and
        // both must open the send-message screen flagged as the root.
        for (intent in listOf(contactForm, null)) {
            val config = launch(BeaconConfigActivity::class.java, intent)
            until { started(config) != null }
            assertEquals(BeaconSendMessageActivity::class.java.name, started(config)!!.component!!.className)
            // The root form has no Up to the docs screen.
            assertTrue(started(config)!!.getBooleanExtra("com.melvinia.beacon.uiSEND_MESSAGE_ACTIVITY_IS_ROOT_KEY", false))
        }
    }

    @Test
    fun configThatFailsToLoadShowsTheErrorAndRetries() {
        // An id the server does not know makes the config load fail, which brings up the retry
        // button.
        BeaconInitProvider.beaconDatastore().setBeaconId("no-such-beacon")
        val config = launch(BeaconConfigActivity::class.java)
        val retry = config.findViewById<View>(R.id.beacon_message_retry_button)
        until { retry.visibility == View.VISIBLE }

        // The known id is restored before the tap, so the second load succeeds and routing goes on
        // to suggestions.
        BeaconInitProvider.beaconDatastore().setBeaconId("beacon-1")
        retry.performClick()
        until { started(config) != null }
        assertEquals(BeaconSuggestionsActivity::class.java.name, started(config)!!.component!!.className)
    }

    @Test
    fun suggestionsListArticlesAndLinksAndSearch() {
        val suggestions = launch(BeaconSuggestionsActivity::class.java)
        val rows = suggestions.findViewById<LinearLayout>(R.id.beacon_suggestions_container)
        // The suggestions arrive asynchronously; the three rows must then appear in exactly this
        // order.
        until { rows.childCount == 3 }
        val labels = (0 until 3).map { rows.getChildAt(it).findViewById<TextView>(R.id.suggestion_item_label).text.toString() }
        assertEquals(listOf("Start a free trial", "Add a payment method", "Service status"), labels)
        assertEquals(View.VISIBLE, suggestions.findViewById<View>(R.id.suggestion_get_in_touch).visibility)

        val search = suggestions.findViewById<EditText>(R.id.search_view)
        search.setText("trial")
        // A search action on the box starts the search screen with the typed term in the
        // SEARCH_TERM extra.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Read without polling, so the start is expected to happen during onEditorAction itself.
        val intent = started(suggestions)!!
        assertEquals(BeaconSearchActivity::class.java.name, intent.component!!.className)
        assertEquals("trial", intent.getStringExtra("com.melvinia.beacon.SEARCH_TERM"))
    }

    @Test
    fun searchBoxesIgnoreAnUnspecifiedActionWithoutAKeyEvent() {
        val suggestions = launch(BeaconSuggestionsActivity::class.java)
        // IME_NULL without a key event must start nothing, so the peeked intent stays null.
        suggestions.findViewById<EditText>(R.id.search_view).run { setText("trial"); onEditorAction(EditorInfo.IME_NULL) }
        assertEquals(null, started(suggestions))

        val search = launch(BeaconSearchActivity::class.java, BeaconSearchActivity.createIntent(app, "trial"))
        // No assertion follows: the search screen's box passes as long as handling the same action
        // does not throw.
        search.findViewById<EditText>(R.id.search_view).onEditorAction(EditorInfo.IME_NULL)
    }

    @Test
    fun searchLoadsTheNextPageAtTheEndOfTheList() {
        // "the" is in all 7 articles: pages of 5 and 2; the first page leaves the end in sight.
        val search = launch(BeaconSearchActivity::class.java, BeaconSearchActivity.createIntent(app, "the"))
        // Nothing scrolls here, so reaching all seven rows depends on the screen asking for the
        // second page by itself.
        until { list(search).adapter!!.itemCount == 7 }
    }

    @Test
    fun searchWithoutResultsShowsTheMessageAndContactPrompt() {
        // A term that matches no article, so the empty-result message is shown.
        val search = launch(BeaconSearchActivity::class.java, BeaconSearchActivity.createIntent(app, "zzzz"))
        until { search.findViewById<View>(R.id.beacon_data_message_view).visibility == View.VISIBLE }
        // Expected texts come from the BeaconStrings instance in Koin, so they follow whatever
        // strings the screens themselves use.
        assertEquals(strings.noResultsTitle(), search.text(R.id.beacon_message_title))
        assertTrue(search.text(R.id.beacon_message_description).contains(strings.contactPrompt()))
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.get_in_touch).visibility)
    }

    @Test
    fun articleShowsRelatedArticlesAndOpensLinks() {
        // Only the id is filled in; the other fields are empty, so the title shown must come from
        // the loaded article.
        val intent = BeaconArticleActivity.createIntent(app, BeaconSuggestionArticle("a1", "", "", ""))
        val article = launch(BeaconArticleActivity::class.java, intent)
        until { cards(article).childCount == 1 }
        val card = cards(article).getChildAt(0)
        assertEquals("Start a free trial", card.findViewById<TextView>(R.id.article_title).text.toString())
        val related = card.findViewById<LinearLayout>(R.id.article_related_container)
        // The loaded article has two related-article rows on its card.
        assertEquals(2, related.childCount)

        // Tapping a related row pushes a second card, and index 1 is the one checked as the new
        // top.
        related.getChildAt(0).performClick()
        until { cards(article).childCount == 2 }
        val top = cards(article).getChildAt(1)
        assertEquals("Cancel a subscription", top.findViewById<TextView>(R.id.article_title).text.toString())
        // A card view bound again to another article shows that article's related rows alone.
        val adapter = CardStackView::class.java.getDeclaredField("adapter").apply { isAccessible = true }.get(cards(article)) as Adapter
        // Passing the first card as the convertView makes the adapter reuse it; its related rows
        // drop from 2 to 1, so binding must clear earlier rows rather than add to them.
        adapter.getView(0, card, cards(article))
        assertEquals(1, related.childCount)

        // The action is dispatched straight to the view model with no extra data, bypassing any
        // tap on a link in the article body.
        article.viewModel.dispatch(ArticleAction.OpenArticleLinks("https://cytera.example/status", emptyMap()))
        // A link to no article goes out to a custom tab (opened from the context Koin started with).
        val link = ArticleResult.ExternalArticleLink("https://cytera.example/status")
        // Compared by equals against a freshly built result with the same URL.
        until { article.viewModel.state.value == link }
    }

    @Test
    fun unknownArticleEndsWith2002() {
        val intent = BeaconArticleActivity.createIntent(app, BeaconSuggestionArticle("no-such-article", "", "", ""))
        val article = launch(BeaconArticleActivity::class.java, intent)
        // The failure is shown for two seconds before the screen ends.
        until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); article.isFinishing }
        // The unknown article is expected to end the screen with result code 2002.
        assertEquals(2002, shadowOf(article).resultCode)
    }

    @Test
    fun closeFinishesEverySupportScreen() {
        val search = launch(BeaconSearchActivity::class.java, BeaconSearchActivity.createIntent(app, "trial"))
        // The close menu item finishes the screen straight away, with result code 2001.
        shadowOf(search).clickMenuItem(R.id.menu_close)
        assertTrue(search.isFinishing)
        assertEquals(2001, shadowOf(search).resultCode)

        // A screen below hands the close on when the screen above ends with 2001.
        val suggestions = launch(BeaconSuggestionsActivity::class.java)
        val rows = suggestions.findViewById<LinearLayout>(R.id.beacon_suggestions_container)
        until { rows.childCount == 3 }
        // Tapping the first suggestion starts the next screen, whose intent is then answered
        // below.
        rows.getChildAt(0).performClick()
        // The started intent receives result 2001, as it would when that screen closes, and the
        // suggestions screen must then finish with the same code.
        shadowOf(suggestions).receiveResult(started(suggestions)!!, 2001, null)
        assertTrue(suggestions.isFinishing)
        assertEquals(2001, shadowOf(suggestions).resultCode)
    }
}
