package com.melvinia.beacon.internal.ui.domain

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.cytera.android.server.SupportServer
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.destination.KoinSetup
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.widget.customfields.BeaconCustomFieldDropdownView
import com.melvinia.beacon.internal.ui.common.widget.customfields.BeaconFormCustomFieldsView
import com.melvinia.beacon.internal.ui.domain.conversation.BeaconConversationActivity
import com.melvinia.beacon.internal.ui.domain.conversation.reply.BeaconComposeReplyActivity
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 9-12: the contact form, previous conversations, a conversation and a reply. */
@RunWith(RobolectricTestRunner::class)
class MessageScreensTest {

    companion object {
        private val server = SupportServer.start(0).also { System.setProperty("beacon.server", it.baseUrl()) }
    }

    private val app = RuntimeEnvironment.getApplication()

    init {
        server.baseUrl()
        Robolectric.setupContentProvider(BeaconInitProvider::class.java, "com.cytera.android.beacon.test")
        BeaconInitProvider.beaconDatastore().setBeaconId("beacon-1")
        KoinSetup.startKoin(app)
    }

    private val strings = KoinSetup.koinApp!!.koin.get<BeaconStrings>()

    private fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    private fun until(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /** Types as the user does: the form reports edits of the focused field only. */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).run {
        requestFocus()
        setText(text)
    }

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.beacon_data_recycler_view)

    /** Job 9 through the form; leaves the sent confirmation on screen. */
    private fun sendMessage(email: String, message: String): BeaconSendMessageActivity {
        val form = launch(BeaconSendMessageActivity::class.java)
        until { form.shown(R.id.beacon_message_form) && form.findViewById<BeaconFormCustomFieldsView>(R.id.message_custom_fields).childCount == 2 }
        // Platform is the required dropdown field of the stand-in beacon; option 1 is Android.
        form.findViewById<BeaconFormCustomFieldsView>(R.id.message_custom_fields).children
            .filterIsInstance<BeaconCustomFieldDropdownView>().single().bindValue(BeaconCustomFieldValue(2, "1"))
        form.type(R.id.message_name, "Jo Tester")
        form.type(R.id.message_subject, "Trial")
        form.type(R.id.message_message, message)
        form.type(R.id.message_email, email)
        until { form.findViewById<View>(R.id.beacon_message_send).isEnabled }
        form.findViewById<View>(R.id.beacon_message_send).performClick()
        until { form.shown(R.id.beacon_message_sent_container) }
        return form
    }

    @Test
    fun sendingTheFormCreatesTheConversation() {
        val form = sendMessage("jo@cytera.example", "The trial did not start")
        assertFalse(form.shown(R.id.beacon_message_form))
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
    }

    @Test
    fun invalidEmailIsReportedAndBlocksSending() {
        val form = launch(BeaconSendMessageActivity::class.java)
        until { form.shown(R.id.beacon_message_form) }
        form.type(R.id.message_message, "Hello")
        form.type(R.id.message_email, "not-an-email")
        until { form.findViewById<TextInputLayout>(R.id.message_email_input_layout).error != null }
        assertEquals(strings.emailValidationMessage, form.findViewById<TextInputLayout>(R.id.message_email_input_layout).error.toString())
        assertFalse(form.findViewById<View>(R.id.beacon_message_send).isEnabled)
    }

    @Test
    fun conversationsAskForTheEmailWhenNoneIsKnown() {
        val conversations = launch(BeaconConversationsActivity::class.java)
        until { conversations.shown(R.id.beacon_email_prompt) }
        conversations.type(R.id.email_prompt_email, "nope")
        conversations.findViewById<View>(R.id.save_email_button).performClick()
        until { conversations.findViewById<TextInputLayout>(R.id.email_prompt_layout).error != null }
        assertEquals(strings.emailValidationMessage, conversations.findViewById<TextInputLayout>(R.id.email_prompt_layout).error.toString())
    }

    @Test
    fun previousConversationOpensWithItsThreadsAndTakesAReply() {
        sendMessage("sam@cytera.example", "Where is my refund?")

        val conversations = launch(BeaconConversationsActivity::class.java)
        until { list(conversations).adapter!!.itemCount == 1 }
        list(conversations).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val opened = shadowOf(conversations).nextStartedActivity
        assertEquals(BeaconConversationActivity::class.java.name, opened.component!!.className)

        val conversation = launch(BeaconConversationActivity::class.java, opened)
        until { list(conversation).adapter!!.itemCount == 1 }
        val body = list(conversation).findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.conversation_thread_body)
        assertEquals("Where is my refund?", body.text.toString())

        conversation.findViewById<View>(R.id.conversation_reply).performClick()
        val replyIntent = shadowOf(conversation).nextStartedActivity
        val reply = launch(BeaconComposeReplyActivity::class.java, replyIntent)
        reply.type(R.id.beacon_send_reply_message, "It came, thanks")
        until { reply.findViewById<View>(R.id.beacon_message_send).isEnabled }
        reply.findViewById<View>(R.id.beacon_message_send).performClick()
        until { reply.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(reply).resultCode)

        shadowOf(conversation).receiveResult(replyIntent, Activity.RESULT_OK, null)
        until { list(conversation).adapter!!.itemCount == 2 }
    }

    @Test
    fun replyClosedUnsentKeepsItsDraft() {
        val intent = Intent(app, BeaconComposeReplyActivity::class.java)
            .putExtra("com.melvinia.beacon.ui.EXTRA_MESSAGE", "42")
        val reply = launch(BeaconComposeReplyActivity::class.java, intent)
        reply.type(R.id.beacon_send_reply_message, "Half a thought")
        reply.onBackPressed()
        until { reply.isFinishing }
        assertEquals(BeaconComposeReplyActivity.getResultSent(), shadowOf(reply).resultCode)

        val again = launch(BeaconComposeReplyActivity::class.java, intent)
        until { again.findViewById<EditText>(R.id.beacon_send_reply_message).text.toString() == "Half a thought" }
        assertTrue(again.shown(R.id.beacon_send_reply_message))
    }
}
