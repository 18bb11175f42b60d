/*
 * Robolectric tests that feed Firebase data messages to the Beacon messaging service, or data maps
 * to the push processor, and check the notifications posted on the NotificationManager taken from
 * Beacon's Koin graph. The companion starts a SupportServer on a free port and puts its root in
 * the beacon.server system property before any instance is built. Each instance then sets up the
 * init provider and a beacon id, reads Koin, clears old notifications and creates the service, in
 * that order of declaration. Conversation notifications are found by the conversation id, and chat
 * notifications by the absolute hashCode of the chat id. Notification actions are answered by
 * copying their PendingIntent's saved Intent and running the named receiver directly.
 */
package com.melvinia.beacon.notification

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.cytera.android.server.SupportServer
import com.google.firebase.messaging.RemoteMessage
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.action.model.FormFieldValues
import com.melvinia.beacon.data.repository.BeaconApi
import com.melvinia.beacon.internal.chat.domain.chat.usecases.CreateChatUseCase
import com.melvinia.beacon.internal.ui.api.BeaconUiApi
import com.melvinia.beacon.chat.data.ChatDatastore
import com.melvinia.beacon.chat.notification.ChatActivityMonitor
import com.melvinia.beacon.destination.KoinSetup
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity
import com.melvinia.beacon.internal.common.push.fcm.BeaconFirebaseMessagingService
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.domain.conversation.BeaconConversationActivity
import com.melvinia.beacon.internal.ui.domain.until
import com.melvinia.beacon.ui.BeaconPushNotificationsProcessor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {

    companion object {
        /**
         * Companion members are initialised when the class loads, so the property is set before
         * any instance field below; start(0) takes any free port, and the server is kept for the
         * whole test process.
         */
        private val server = SupportServer.start(0).also { System.setProperty("beacon.server", it.baseUrl()) }
    }

    private val app: Application = RuntimeEnvironment.getApplication()

    // The OS starts the init provider before any push arrives; Robolectric leaves that to us.
    init {
        // Instance initialisers run in declaration order, so the provider exists and its datastore
        // holds the beacon id before koin and service below are initialised.
        Robolectric.setupContentProvider(BeaconInitProvider::class.java, "com.cytera.android.beacon.initprovider")
        BeaconInitProvider.beaconDatastore().setBeaconId("beacon-1")
    }

    // Beacon's Koin graph is started once per process, so its NotificationManager is the one to watch.
    private val koin: Koin = KoinSetup.startKoin(app).let { KoinSetup.koinApp!!.koin }
    /**
     * cancelAll clears notifications an earlier test may have left on this shared manager, so
     * posted() and the emptiness check see only this test's notifications.
     */
    private val notificationManager = koin.get<NotificationManager>().apply { cancelAll() }
    /**
     * create() runs the service's onCreate; the tests then call onMessageReceived and onNewToken
     * on it directly.
     */
    private val service = Robolectric.buildService(BeaconFirebaseMessagingService::class.java).create().get()
    private val strings = koin.get<BeaconStrings>()

    /**
     * The pairs become the message's data map; a key given twice keeps its last value.
     */
    private fun push(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("beacon@fcm.googleapis.com").setData(mapOf(*data)).build()

    private fun conversationReply(id: String) =
        push("conversationId" to id, "twi_title" to "Anna replied", "twi_body" to "Thanks for <b>waiting</b>")

    /**
     * twi_title is added only when a title is given; otherwise the spread of an empty array adds
     * nothing.
     */
    private fun chatPush(action: String, chatId: String, title: String? = null) = push(
        "twi_action" to action, "chatId" to chatId, "eventId" to "event-1", "twi_body" to "Hi there",
        "agentDisplayName" to "Sam", *(title?.let { arrayOf("twi_title" to it) } ?: emptyArray())
    )

    /**
     * Null when no notification with this id, posted without a tag, is showing.
     */
    private fun posted(id: Int): Notification? = shadowOf(notificationManager).getNotification(id)

    /**
     * Null for a null notification or one without EXTRA_TITLE.
     */
    private fun title(notification: Notification?) =
        notification?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    /** Waits for work done on background threads and the main looper. */
    private fun awaitTitle(id: Int, title: String): Notification {
        // Matching the title, not just the id, waits for this particular update when the id
        // already shows an earlier notification.
        until { title(posted(id)) == title }
        return posted(id)!!
    }

    /** Delivers a notification action's broadcast to the receiver it names, as the OS would. */
    private fun deliver(intent: Intent) =
        (Class.forName(intent.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver)
            .onReceive(koin.get<Context>(), intent)

    /** Answers a notification's reply action with [text], as the OS does for an inline reply. */
    private fun replyTo(notification: Notification, text: String, action: Int = 0) {
        // The tests use action 0 for a conversation reply and 1 for a chat reply; !! fails when
        // there is no action at that index.
        val replyAction = NotificationCompat.getAction(notification, action)!!
        // Copies the saved Intent, so the results go into a new Intent.
        val reply = Intent(shadowOf(replyAction.actionIntent).savedIntent)
        // addResultsToIntent stores the text only for a RemoteInput whose result key equals this
        // bundle key; any other key would add no text to the Intent.
        RemoteInput.addResultsToIntent(replyAction.remoteInputs, reply,
            Bundle().apply { putCharSequence("com.melvinia.beacon.NOTIFICATION_KEY_REPLY", text) })
        deliver(reply)
    }

    @Test
    fun conversationReplyPushShowsItsNotificationWhichOpensTheConversation() {
        service.onMessageReceived(conversationReply("42"))

        // A conversation push is shown under its conversationId as the notification id, here 42,
        // before onMessageReceived returns.
        val shown = posted(42)!!
        assertEquals("Anna replied", title(shown))
        assertEquals(BeaconConversationActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun chatPushesShowTheChatNotification() {
        // A chat screen opened earlier and left: its session still listens for the chat's end.
        Robolectric.buildActivity(ChatActivity::class.java).setup().pause().stop().destroy()
        // Runs the work that the lifecycle calls left queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        // The stored chat id equals the chatId of every push below.
        koin.get<ChatDatastore>().setChatId("chat-7")
        val id = abs("chat-7".hashCode())

        service.onMessageReceived(chatPush("BEACON_CHAT_AGENT_REPLY", "chat-7", "Sam replied"))
        // The messaging style titles the reply with its sender.
        awaitTitle(id, "Sam")
        // Each later push for the same chat replaces the notification under that id, and its title
        // is checked without waiting.
        service.onMessageReceived(chatPush("BEACON_CHAT_INACTIVITY", "chat-7"))
        assertEquals(strings.getInactivityNotificationTitle(), title(posted(id)))
        service.onMessageReceived(chatPush("BEACON_CHAT_ENDED", "chat-7"))
        assertEquals(strings.getChatEndedTitle(), title(posted(id)))
        // Ending the chat clears its data, and the notification that tells of it stays.
        until { koin.get<ChatDatastore>().getChatId().isNullOrEmpty() }
        // Gives any late cancel of the ended chat's notification time to run before the title is
        // checked again.
        Thread.sleep(300)
        assertEquals(strings.getChatEndedTitle(), title(posted(id)))
    }

    @Test
    fun pushesThatAreNotBeaconsOrCannotBeReadAreNotHandled() {
        val processor = BeaconPushNotificationsProcessor()
        val other = mapOf("campaign" to "spring-sale")

        // A map with none of the Beacon keys is rejected both by the static check and by process.
        assertFalse(BeaconPushNotificationsProcessor.isBeaconNotification(other))
        assertFalse(processor.process(app, other))
        // A conversation push without twi_title is not shown.
        assertFalse(processor.process(app, mapOf("conversationId" to "43", "twi_body" to "no title")))
        assertFalse(processor.process(app, mapOf("twi_action" to "BEACON_CHAT_TRANSFERRED", "chatId" to "c")))
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
    }

    @Test
    fun nothingIsShownWhenNotificationsAreTurnedOff() {
        // The finally block turns notifications back on, so later tests that share this manager
        // don't inherit the disabled state.
        shadowOf(notificationManager).setNotificationsEnabled(false)
        try {
            service.onMessageReceived(conversationReply("44"))
            assertNull(posted(44))
        } finally {
            shadowOf(notificationManager).setNotificationsEnabled(true)
        }
    }

    @Test
    fun agentReplyWhileTheChatIsInFrontShowsNoNotification() {
        koin.get<ChatDatastore>().setChatId("chat-8")
        val monitor = koin.get<ChatActivityMonitor>()
        val chat = Robolectric.buildActivity(ChatActivity::class.java).get()
        // Marks the chat screen as resumed without running its lifecycle; the finally block
        // reports it paused, so later tests see no chat in front.
        monitor.onActivityResumed(chat)
        try {
            service.onMessageReceived(chatPush("BEACON_CHAT_AGENT_REPLY", "chat-8", "Sam replied"))
            // Absence can't be waited for, so the test sleeps and drains the main looper before
            // checking that nothing was posted.
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(posted(abs("chat-8".hashCode())))
        } finally {
            monitor.onActivityPaused(chat)
        }
    }

    @Test
    fun inlineReplySendsToTheConversationAndRegistersTheTokenAndMarkAsReadClearsIt() {
        BeaconInitProvider.beaconDatastore().setEmail("push@example.com")
        // The token arrives after the email is set; the check at the end expects it to be
        // registered by then.
        service.onNewToken("fcm-token-2")
        val api = koin.get<BeaconUiApi>()
        // Starts two conversations on the test server and destructures their ids; id is the older
        // one.
        val (id, later) = List(2) {
            runBlocking {
                api.startConversation(FormFieldValues("Pat", "Late", "Where is it?", "push@example.com", emptyMap(), emptyList()),
                    emptyList(), emptyList(), emptyMap())
            }
        }

        // Two conversations' notifications are up: the reply from the older one goes to its own conversation.
        service.onMessageReceived(conversationReply(id))
        service.onMessageReceived(conversationReply(later))
        // Replies through the older conversation's notification, whose id is its conversation id
        // as an Int.
        replyTo(posted(id.toInt())!!, "Thanks!")
        // The reply reposts the same notification with the received and waiting title, which is
        // awaited before the server is queried.
        awaitTitle(id.toInt(), strings.getReceivedLabel() + " " + strings.getWaitingForAnswerLabel())
        assertTrue(runBlocking { api.getConversationThreads(id, 1) }.items.any { it.body == "Thanks!" })
        assertFalse(koin.get<PushTokenRegistry>().shouldRegisterPushToken())

        service.onMessageReceived(conversationReply("46"))
        // Action 1 of a conversation notification is delivered without input, and afterwards
        // notification 46 is gone.
        deliver(Intent(shadowOf(NotificationCompat.getAction(posted(46)!!, 1)!!.actionIntent).savedIntent))
        assertNull(posted(46))
    }

    @Test
    fun inlineReplyToAnAgentSendsTheTextToTheChat() {
        BeaconInitProvider.beaconDatastore().identify("chat-push@example.com", "Chat Push")
        // Config fetch and chat creation finish on the IO dispatcher before the stored chat id is
        // read.
        runBlocking(Dispatchers.IO) {
            koin.get<BeaconApi>().fetchConfig()
            koin.get<CreateChatUseCase>().invoke()
        }
        val chatId = koin.get<ChatDatastore>().getChatId()
        // Agent 0 is the beacon's first agent, who joins and replies, so the chat has an agent
        // when the customer answers.
        server.agentJoin(chatId, 0)
        server.agentReply(chatId, "How can I help?")

        service.onMessageReceived(chatPush("BEACON_CHAT_AGENT_REPLY", chatId, "Sam replied"))
        replyTo(awaitTitle(abs(chatId.hashCode()), "Sam"), "My parcel is late", action = 1)
        // GET /_agent/chats lists every chat with its events, so the text shows once the reply has
        // reached the server.
        until { URL(server.baseUrl() + "/_agent/chats").readText().contains("My parcel is late") }
    }
}
