package com.melvinia.beacon.internal.ui.domain

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cytera.android.server.SupportServer
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.destination.KoinSetup
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.domain.conversation.reply.BeaconComposeReplyActivity
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 10 and 12: the email prompt of previous conversations, and a reply draft kept. */
@RunWith(RobolectricTestRunner::class)
class MessageScreensTest : SupportScreens() {

    /** Types as the user does: the form reports edits of the focused field only. */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).run {
        requestFocus()
        setText(text)
    }

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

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
