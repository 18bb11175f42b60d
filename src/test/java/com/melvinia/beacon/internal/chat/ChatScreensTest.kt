/*
 * Drives the chooser and chat screens under Robolectric against a SupportServer started in the
 * companion object. Each test instance sets up the init provider, Koin, the fetched config and
 * agent availability in init. Helpers read visible text from the view tree, send through the
 * compose box, and poll with until while the server and the app's Pusher connection catch up.
 * startChat gives each chat test a fresh chat: it resets ChatState, drops the realtime connection
 * and its typing throttle, and waits until the first message has reached the server. Every opened
 * chat activity is recorded and torn down after the test.
 */
package com.melvinia.beacon.internal.chat

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cytera.android.server.SupportServer
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.data.repository.BeaconApi
import com.melvinia.beacon.destination.KoinSetup
import com.melvinia.beacon.chat.data.ChatEventRepository
import com.melvinia.beacon.chat.events.ChatState
import com.melvinia.beacon.internal.chat.common.widget.ChatMessageEditText
import com.melvinia.beacon.internal.chat.data.ChatRepository
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity
import com.melvinia.beacon.internal.chat.domain.chooser.ChooserActivity
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.realtime.channel.PusherService
import com.pusher.client.Pusher
import com.pusher.client.connection.ConnectionState
import com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.ui.domain.until
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.runBlocking
import java.net.URL
import java.time.Duration
import kotlin.concurrent.thread

/** The chooser, and a live chat against the stand-in chat API server. */
@RunWith(RobolectricTestRunner::class)
class ChatScreensTest {

    companion object {
        /**
         * The property is set in the same expression that starts the server, so it is in place
         * before any test instance's init runs KoinSetup and fetches the config.
         */
        private val server = SupportServer.start(0).also { System.setProperty("beacon.server", it.baseUrl()) }
    }

    init {
        // setupContentProvider creates the provider under the given authority and runs its
        // onCreate, as app start would.
        Robolectric.setupContentProvider(BeaconInitProvider::class.java, "com.cytera.android.beacon.test")
        BeaconInitProvider.beaconDatastore().setBeaconId("beacon-1")
        // This runs once per test, because JUnit builds a new instance for each test method. Later
        // steps take BeaconApi, ChatState, PusherService, Pusher and the chat repositories from
        // koinApp.
        KoinSetup.startKoin(RuntimeEnvironment.getApplication())
        // The config (chat enabled, attachments) is loaded as the support start screen does.
        runBlocking { KoinSetup.koinApp!!.koin.get<BeaconApi>().fetchConfig() }
        // Agents start each test as available; chooserGoesToTheContactFormWithoutAgents turns them
        // off for its own run only.
        server.setAgentsAvailable(true)
    }

    /**
     * Walks the tree depth-first and collects the text of each visible TextView, EditText and
     * button subclasses included. Recursion stops at a view that isn't VISIBLE, so a GONE
     * container holding "Hello" adds nothing, even if its child is visible.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Only rows the RecyclerView has attached count, so header and compose box text never match
     * history checks.
     */
    private fun Activity.history() = texts(findViewById(R.id.chatHistoryRecycler))

    /**
     * Unlike texts, this ignores visibility. A matching view is returned without searching inside
     * it, so nested views with the same id are not found.
     */
    private fun views(view: View, id: Int): List<View> = when {
        view.id == id -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { views(view.getChildAt(it), id) }
        else -> emptyList()
    }

    /** The animated dots of a typing placeholder are on screen. */
    private fun Activity.showsTyping() =
        views(findViewById(R.id.chatHistoryRecycler), R.id.chatItemLoadingDots).any { it.visibility == View.VISIBLE }

    /**
     * The click does nothing until the activity has set the send container's listener, which is
     * why callers wait for hasOnClickListeners first.
     */
    private fun Activity.send(text: String) {
        findViewById<ChatMessageEditText>(R.id.chatComposeMessageInput).setText(text)
        findViewById<View>(R.id.chatComposeSendContainer).performClick()
    }

    /**
     * Reads the server's agent-side chat listing as raw text; tests only check substrings in it,
     * without parsing.
     */
    private fun serverChats() = URL(server.baseUrl() + "/_agent/chats").readText()

    /**
     * Each chat activity a test built, so closeChats can take every one through pause, stop and
     * destroy.
     */
    private val opened = mutableListOf<ActivityController<ChatActivity>>()

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible before
     * returning it.
     */
    private fun openChat(): ChatActivity =
        Robolectric.buildActivity(ChatActivity::class.java).setup().also { opened += it }.get()

    /** Closed screens leave no window whose layout a later test's looper would run. */
    @After
    fun closeChats() = opened.forEach { it.pause().stop().destroy() }

    /** A chat started by [email]'s first message, once the server has it. */
    private fun startChat(email: String): ChatActivity {
        // With an email set, the chat starts on the first message; without one, the help bot asks
        // for it first, as noEmailMeansTheHelpBotAsksForIt shows.
        BeaconInitProvider.beaconDatastore().identify(email, "Chat Customer")
        // A new chat, as in a new process: an earlier test's chat and its realtime connection are dropped.
        val koin = KoinSetup.koinApp!!.koin
        koin.get<ChatState>().reset()
        val pusher = koin.get<PusherService>()
        pusher.disconnect()
        // The client connects again only once the old socket has closed, so the new chat waits for that.
        val connection = koin.get<Pusher>().connection
        until { connection.state == ConnectionState.DISCONNECTED }
        // Its typing throttle forgets the last send too: each test's clock starts again from the same time.
        val throttle = PusherService::class.java.getDeclaredField("triggerThrottler").run { isAccessible = true; get(pusher) }
        throttle.javaClass.getDeclaredField("lastRun").run { isAccessible = true; setLong(throttle, 0L) }
        // Captured so the wait below can tell a newly created chat from an earlier test's;
        // latestChatId can be null, as the !! in endingTheChatFromTheScreenShowsTheEndView
        // suggests.
        val before = server.latestChatId()
        val chat = openChat()
        // The send listener is set some time after setup; without this wait the first send could
        // be dropped.
        until { chat.findViewById<View>(R.id.chatComposeSendContainer).hasOnClickListeners() }
        chat.send("Hello")
        // The agent acts once the app itself has its presence channel subscribed, not just asked for.
        until { server.latestChatId() != before && server.customerSubscribed("latest") && pusher.isPresenceChannelActive() }
        return chat
    }

    private fun Activity.agentJoins() {
        // texts starts from decorView here, so the agent's name is found anywhere in the window,
        // the header included, not only in the history.
        server.agentJoin("latest", 0)
        until { texts(window.decorView).contains("Morgan Reed") }
    }

    /** The end-chat sheet, once shown: its header, then End chat and Minimize chat. */
    private fun ChatActivity.endChatSheet(): ViewGroup {
        // The sheet fragment and its view appear asynchronously after the exit click or back
        // press. Both lookups use the same tag, so the second returns the fragment the wait found.
        until { supportFragmentManager.findFragmentByTag("EndChatBottomDialogFragment")?.view != null }
        return supportFragmentManager.findFragmentByTag("EndChatBottomDialogFragment")!!.requireView() as ViewGroup
    }

    /**
     * Checks only chatEndedView's own flag, not whether its parents are shown.
     */
    private fun Activity.endViewShown() = findViewById<View>(R.id.chatEndedView).visibility == View.VISIBLE

    @Test
    fun chooserOffersChatWhenAnAgentIsAvailable() {
        // With agents available, the chooser shows its choices; tapping the message choice must
        // start the contact form.
        val chooser = Robolectric.buildActivity(ChooserActivity::class.java).setup().get()
        until { chooser.findViewById<View>(R.id.hs_beacon_chooser_container).visibility == View.VISIBLE }

        chooser.findViewById<View>(R.id.beacon_choose_message).performClick()
        assertEquals(BeaconSendMessageActivity::class.java.name, shadowOf(chooser).nextStartedActivity.component?.className)
    }

    @Test
    fun chooserGoesToTheContactFormWithoutAgents() {
        // Set before the chooser is built; with no agents, the chooser starts the contact form on
        // its own, so nothing is tapped.
        server.setAgentsAvailable(false)
        val chooser = Robolectric.buildActivity(ChooserActivity::class.java).setup().get()
        until { shadowOf(chooser).nextStartedActivity?.component?.className == BeaconSendMessageActivity::class.java.name }
    }

    @Test
    fun chatStartsOnTheServerAndItsHistoryIsShownAgain() {
        // The first message starts the chat (it is the chat's subject); more messages are added.
        val chat = startChat("chat@example.com")
        chat.send("Thanks")
        // Both sides must agree: the server listing has the second message, and the screen shows
        // both.
        until { serverChats().contains("Thanks") && chat.history().containsAll(listOf("Hello", "Thanks")) }

        // A second ChatActivity, built while the first is still open, has to load the same history
        // again.
        val reopened = openChat()
        until { reopened.history().containsAll(listOf("Hello", "Thanks")) }
    }

    @Test
    fun noEmailMeansTheHelpBotAsksForIt() {
        BeaconInitProvider.beaconDatastore().setEmail("")
        // ChatState is reset so an earlier test's chat is not reused. Unlike startChat, the
        // realtime connection is left alone.
        KoinSetup.koinApp!!.koin.get<ChatState>().reset()
        val before = server.latestChatId()
        val chat = openChat()
        until { chat.findViewById<View>(R.id.chatComposeSendContainer).hasOnClickListeners() }

        chat.send("Hello there")
        until { chat.history().any { it.contains("email", ignoreCase = true) } }
        // The first message must not have created a chat on the server while the email is still
        // missing.
        assertEquals(before, server.latestChatId())

        // Answering with an email lets the chat start on the server.
        chat.send("later@example.com")
        until { server.latestChatId() != before }
    }

    @Test
    fun aFailedMessageIsSentAgainOnTap() {
        val chat = startChat("retry@example.com")

        // A message whose upload failed is kept in the history, marked failed.
        val koin = KoinSetup.koinApp!!.koin
        // The save runs on a separate thread that join waits for, off the main looper the test
        // drives.
        thread {
            // The author comes from the current chat user, which startChat has set up; !! throws
            // if there is none.
            val author = koin.get<Mapper>().mapToApi(koin.get<ChatRepository>().getCurrentChatUser()!!)
            koin.get<ChatEventRepository>().saveEvent(
                ChatEventApi("failed-1", ChatEventType.message, "Sent again", author = author), ChatEventStatus.failed
            )
        }.join()
        until { chat.history().contains("Sent again") }

        // Picks the root container of the row showing the saved text; first throws
        // NoSuchElementException if no such row is attached.
        val item = views(chat.findViewById(R.id.chatHistoryRecycler), R.id.chatItemRootContainer)
            .first { texts(it).contains("Sent again") }
        // Tapping a failed row sends it again; the check below shows it reached the server.
        item.performClick()
        until { serverChats().contains("Sent again") }
    }

    @Test
    fun theAgentJoinsTypesRepliesAndEndsTheChatInRealtime() {
        val chat = startChat("realtime@example.com")
        chat.agentJoins()
        // The customer starts typing a moment later: typing events are sent at most once per 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Typing in the compose box makes the app send a typing event, which the server records by
        // its event name.
        chat.findViewById<ChatMessageEditText>(R.id.chatComposeMessageInput).setText("Wh")
        until { server.customerTyping("latest") == "client-user-typing" }
        server.agentTyping("latest", true)
        // showsTyping looks for visible loading dots, the agent's typing placeholder.
        until { chat.showsTyping() }
        server.agentReply("latest", "Hi, I can help")
        // The reply must appear and the dots must go, so the placeholder is replaced rather than
        // left next to the message.
        until { chat.history().contains("Hi, I can help") && !chat.showsTyping() }
        // The agent types again after the first reply.
        server.agentTyping("latest", true)
        until { chat.showsTyping() }
        server.agentReply("latest", "Found it")
        until { chat.history().contains("Found it") && !chat.showsTyping() }
        // The agent ending the chat switches the screen to its end view.
        server.agentEnd("latest")
        until { chat.endViewShown() }
    }

    @Test
    fun endingTheChatFromTheScreenShowsTheEndView() {
        val chat = startChat("leaver@example.com")
        // The header's exit button opens the end-chat sheet.
        chat.findViewById<View>(R.id.beaconChatHeaderExit).performClick()
        // Child 1 is End chat, after the header at 0, as endChatSheet's comment gives the order.
        chat.endChatSheet().getChildAt(1).performClick()
        // substringAfter limits the check to text after the latest chat's id, so an earlier chat
        // that ended can't satisfy it.
        until { chat.endViewShown() && serverChats().substringAfter(server.latestChatId()!!).contains("\"endedAt\":\"") }
    }

    @Test
    fun minimizingLeavesTheScreenAndALaterReplyShowsWhenReopened() {
        val chat = startChat("minimize@example.com")
        chat.agentJoins()
        // Back opens the same end-chat sheet, so the activity stays open until a choice is made.
        chat.onBackPressed()
        // Child 2 is Minimize chat; it finishes the activity without ending the chat.
        chat.endChatSheet().getChildAt(2).performClick()
        until { chat.isFinishing }

        // The reply comes while no chat screen is open; the reopened screen has to fetch it.
        server.agentReply("latest", "Still there?")
        val reopened = openChat()
        until { reopened.history().contains("Still there?") }
    }

    @Test
    fun anAttachmentIsSentToTheChat() {
        val chat = startChat("files@example.com")
        // A real file in the cache dir, so the Uri handed back below points at existing content.
        val file = java.io.File(chat.cacheDir, "notes.txt").apply { writeText("order 42") }
        // The chat is live before an agent joins, so files can be attached already.
        until { chat.findViewById<View>(R.id.chatAttachmentIcon).visibility == View.VISIBLE }
        // The agent joins without waiting for its name, which this test doesn't need.
        server.agentJoin("latest", 0)
        chat.findViewById<View>(R.id.chatAttachmentIcon).performClick()
        // The attachment tap starts a picker for a result; Robolectric records it instead of
        // showing anything.
        until { shadowOf(chat).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(chat).nextStartedActivityForResult
        // The picker's answer is delivered by hand: RESULT_OK with the file's Uri as the intent
        // data.
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(file)))
        // The file name in the server listing shows the upload reached the chat.
        until { serverChats().contains("notes.txt") }
    }
}
