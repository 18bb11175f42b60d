/*
 * Exercises the messaging screens: the contact form, the conversations list, a single conversation
 * and the compose-reply screen, against the shared server. Form tests type into fields, answer the
 * file picker with files created in the cache directory, tap send and then read back what the
 * server received through latestConversation. Conversation tests first create conversations
 * through BeaconUiApi, and can add agent replies on the server, before opening the screens.
 * Results are handed between screens by hand with receiveResult, in the order the system would
 * deliver them. storeConfig must run before a screen that reads the stored config is launched.
 */
package com.melvinia.beacon.internal.ui.domain

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.action.model.AttachmentErrorEvent
import com.melvinia.beacon.action.model.AttachmentsViewState
import com.melvinia.beacon.action.model.FormAction
import com.melvinia.beacon.action.model.FormFieldValues
import com.melvinia.beacon.attachment.DownloadCallback
import com.melvinia.beacon.data.repository.BeaconApi
import com.melvinia.beacon.data.store.StateStore
import com.melvinia.beacon.destination.KoinSetup
import com.melvinia.beacon.di.ReducerType
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.api.BeaconUiApi
import com.melvinia.beacon.internal.ui.common.AttachmentHelper
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.widget.customfields.BeaconCustomFieldDropdownView
import com.melvinia.beacon.internal.ui.common.widget.customfields.BeaconCustomFieldSingleView
import com.melvinia.beacon.internal.ui.domain.conversation.BeaconConversationActivity
import com.melvinia.beacon.internal.ui.domain.conversation.reply.BeaconComposeReplyActivity
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageReducer
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.BeaconCustomFieldType
import com.melvinia.beacon.ui.R
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.util.concurrent.Executors

/** The contact form, previous conversations, a conversation and a reply. */
@RunWith(RobolectricTestRunner::class)
class MessageScreensTest : SupportScreens() {

    /** Types as the user does: the form reports edits of the focused field only. */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).run {
        requestFocus()
        setText(text)
    }

    /**
     * Only VISIBLE counts as shown; both INVISIBLE and GONE read as not shown.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Null when the layout shows no error; otherwise the text, for comparison with BeaconStrings
     * messages.
     */
    private fun Activity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()

    /** The config the screens read is stored as the config screen stores it. */
    private fun storeConfig() = runBlocking { KoinSetup.koinApp!!.koin.get<BeaconApi>().fetchConfig() }

    /**
     * Creates or truncates a file in the cache directory with exactly size bytes (5 by default)
     * and returns its file URI; the download test later relies on that 5-byte length.
     */
    private fun file(name: String, size: Long = 5) =
        Uri.fromFile(File(app.cacheDir, name).apply { RandomAccessFile(this, "rw").use { it.setLength(size) } })

    /** Taps the attachment button and answers the file picker with [uri]. */
    private fun Activity.attach(button: Int, uri: Uri) {
        // Polls, because the picker may be started only after the click has been handled.
        findViewById<View>(button).performClick()
        until { shadowOf(this).peekNextStartedActivityForResult() != null }
        // Taking the intent with nextStartedActivityForResult removes it from the queue, so a
        // later attach waits for a new picker start instead of reusing this one.
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * The config is stored before launch, and the wait also requires the name field, which stays
     * hidden when a visitor name is already saved.
     */
    private fun openForm(): Activity = storeConfig().let { launch(BeaconSendMessageActivity::class.java) }
        .also { form -> until { form.shown(R.id.beacon_message_form) && form.shown(R.id.message_name_input_layout) } }

    @Test
    fun sentFormCreatesTheConversationWithItsUpload() {
        val form = openForm()
        form.type(R.id.message_name, "Ann Lee")
        form.type(R.id.message_email, "ann@example.com")
        form.type(R.id.message_subject, "Billing")
        form.type(R.id.message_message, "I was charged twice")
        val fields = form.findViewById<ViewGroup>(R.id.message_custom_fields)
        // The stored config gives three custom fields: a text field, a dropdown and a date field,
        // in that order.
        until { fields.childCount == 3 }
        // This text goes to the field with id 5, as the custom-field map checked below shows.
        fields.getChildAt(0).findViewById<EditText>(R.id.custom_field_text).setText("A-1001")
        (fields.getChildAt(1) as BeaconCustomFieldDropdownView).bindValue(BeaconCustomFieldValue(2, "1"))
        // Tapping the date field opens a DatePickerDialog, which the next line answers directly.
        fields.getChildAt(2).performClick()
        // DatePickerDialog months are zero-based, so the month argument 2 is sent as 03 in the
        // formatted value checked below.
        shadowOf(ShadowDialog.getLatestDialog() as DatePickerDialog).onDateSetListenerCallback.onDateSet(null, 2024, 2, 9)
        form.attach(R.id.beacon_message_attachment, file("receipt.pdf"))
        until { form.findViewById<ViewGroup>(R.id.attachments_root).childCount == 1 }

        form.findViewById<View>(R.id.beacon_message_send).performClick()
        until { form.shown(R.id.beacon_message_sent_container) }
        // The server keeps the JSON of the last conversation it received; fields are read from it
        // as JSON elements.
        val sent = server.latestConversation()
        assertEquals("Billing", sent["subject"].asString)
        assertEquals("ann@example.com", sent["email"].asString)
        assertEquals("Ann Lee", sent["name"].asString)
        // Turns the customFields array into a map from field id to value string, so the check does
        // not depend on their order.
        val values = sent["customFields"].asJsonArray.associate { it.asJsonObject["id"].asInt to it.asJsonObject["value"].asString }
        assertEquals(mapOf(5 to "A-1001", 2 to "1", 7 to "2024-03-09"), values)
        val thread = sent["threads"].asJsonArray[0].asJsonObject
        assertEquals("I was charged twice", thread["body"].asString)
        // The first thread holds the message body, and its attachment keeps the picked file's
        // name.
        assertEquals("receipt.pdf", thread["attachments"].asJsonArray[0].asJsonObject["filename"].asString)
    }

    @Test
    fun returningCustomerSendsASecondMessageAndKeepsTheEmail() {
        // A saved name and email make the form hide those two fields.
        BeaconInitProvider.beaconDatastore().run { saveVisitorName("Ann Lee"); saveVisitorEmail("ann@example.com") }
        val form = storeConfig().let { launch(BeaconSendMessageActivity::class.java) }
        val fields = form.findViewById<ViewGroup>(R.id.message_custom_fields)
        until { form.shown(R.id.beacon_message_form) && fields.childCount == 3 }
        assertTrue(!form.shown(R.id.message_name_input_layout) && !form.shown(R.id.message_email_input_layout))
        form.type(R.id.message_subject, "Again")
        form.type(R.id.message_message, "Still charged twice")
        (fields.getChildAt(1) as BeaconCustomFieldDropdownView).bindValue(BeaconCustomFieldValue(2, "1"))
        // The send button stays disabled until the required values, including the dropdown choice,
        // are in.
        until { form.findViewById<View>(R.id.beacon_message_send).isEnabled }

        form.findViewById<View>(R.id.beacon_message_send).performClick()
        until { form.shown(R.id.beacon_message_sent_container) }
        assertEquals("ann@example.com", server.latestConversation()["email"].asString)
        // The saved email is still the same after the second message.
        assertEquals("ann@example.com", BeaconInitProvider.beaconDatastore().email)
    }

    @Test
    fun invalidEmailIsMarkedOnTheForm() {
        val form = openForm()
        // An email with nothing after the at sign fails validation.
        form.type(R.id.message_email, "ann@")
        until { form.error(R.id.message_email_input_layout) != null }
        assertEquals(strings.emailValidationMessage, form.error(R.id.message_email_input_layout))
        // Send stays disabled while the email error is shown.
        assertTrue(!form.findViewById<View>(R.id.beacon_message_send).isEnabled)
    }

    @Test
    fun multilineCustomFieldTakesText() {
        // The field view is built directly, using the form activity as its context and a listener
        // that ignores changes.
        val field = BeaconCustomFieldSingleView(openForm(), dataValueChangedListener = { _, _ -> })
        field.bind(BeaconCustomField(9, "Details", type = BeaconCustomFieldType.multiline))
        val type = field.findViewById<EditText>(R.id.custom_field_text).inputType
        // Masks to the class bits only, since multiline variation or flag bits may be set as well.
        assertEquals(InputType.TYPE_CLASS_TEXT, type and InputType.TYPE_MASK_CLASS)
    }

    @Test
    fun attachmentsPickedQuicklyStopAtTheLimit() {
        // The copies run one at a time: the stand-in content resolver's permission list is not thread-safe.
        val oneThread = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        // The factory is replaced under the same named qualifier the form uses, so the form built
        // by openForm gets a reducer whose IO work runs on the single thread.
        KoinSetup.koinApp!!.modules(module(override = true) {
            factory<StateStore>(named(ReducerType.SEND_MESSAGE_REDUCER.name)) {
                BeaconSendMessageReducer(get(), get(), get(), get(), ioContext = oneThread)
            }
        })
        // The cast gives access to the view model, so picks can be dispatched without going
        // through the picker.
        val form = openForm() as BeaconBaseActivity
        // Four picks come back before any of them is added.
        repeat(4) { form.viewModel.dispatch(FormAction.AttachmentSelected(file("file$it.pdf"))) }
        // All four picks are added even though they were dispatched before any of them finished.
        until { form.findViewById<ViewGroup>(R.id.attachments_root).childCount == 4 }
        // With four attachments the attach button is disabled.
        assertTrue(!form.findViewById<View>(R.id.beacon_message_attachment).isEnabled)
        form.viewModel.dispatch(FormAction.AttachmentSelected(file("file4.pdf")))
        // A fifth pick past the limit must leave the attachments state at Idle.
        until { form.viewModel.state.value == AttachmentsViewState.Idle }
    }

    @Test
    fun attachmentsTooLargeOrOfATypeNotAllowedAreRefused() {
        // The reply screen reads the stored config for its attachment rules, so it is stored
        // first.
        storeConfig()
        val reply = launch(BeaconComposeReplyActivity::class.java,
            Intent(app, BeaconComposeReplyActivity::class.java).putExtra("com.melvinia.beacon.ui.EXTRA_MESSAGE", "7"))
        // 10485761 is 10 × 1024 × 1024 + 1 bytes.
        reply.attach(R.id.beacon_message_attachment, file("huge.pdf", 10485761))
        until { attachmentError(reply) == strings.getAttachmentSizeErrorMessage() }
        reply.attach(R.id.beacon_message_attachment, file("tool.exe"))
        until { attachmentError(reply) == strings.getInvalidAttachmentExtensionError("exe") }
        // Neither refused file is added to the attachment list.
        assertEquals(0, reply.findViewById<ViewGroup>(R.id.attachments_root).childCount)
    }

    /** The attachment error the screen was given to show (as a snack). */
    private fun attachmentError(screen: Activity) =
        ((screen as BeaconBaseActivity).viewModel.events.value as? AttachmentErrorEvent)?.error?.message

    /** Starts conversations of the known customer through the app's own client. */
    private fun startConversations(count: Int, email: String = "ann@example.com") = runBlocking {
        // Stores the email first, so the conversations are created for this customer and listed
        // under it.
        BeaconInitProvider.beaconDatastore().setEmail(email)
        val api = KoinSetup.koinApp!!.koin.get<BeaconUiApi>()
        repeat(count) {
            // Each conversation's texts carry the loop index, so index 0 is the oldest one
            // created.
            api.startConversation(FormFieldValues("Ann", "Question $it", "Body $it", email, emptyMap(), emptyList()),
                emptyList(), emptyList(), emptyMap())
        }
    }

    /** Lets the main looper's clock run, so the lists lay out their rows. */
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    @Test
    fun conversationsArePagedAndOpen() {
        // The server is shared by every test in the run, so a separate email keeps conversations
        // from other tests out of this list.
        startConversations(11, "pages@example.com")
        val conversations = launch(BeaconConversationsActivity::class.java)
        val list = conversations.findViewById<RecyclerView>(R.id.beacon_data_recycler_view)
        val row = { i: Int -> list.findViewHolderForAdapterPosition(i)?.itemView?.findViewById<TextView>(R.id.conversations_item_first_thread)?.text?.toString() }
        // Waits for the first page of at least ten rows.
        until { frames(); list.adapter!!.itemCount >= 10 }
        // Newest first, ten a page: the oldest comes with the next page.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        // The scroll is repeated on each poll because the item count grows once the next page
        // arrives; row 10, the eleventh, must be the oldest conversation.
        until { frames(); list.scrollToPosition(list.adapter!!.itemCount - 1); row(10) == "Question 0" }
        list.scrollToPosition(0)
        // After scrolling back, row 0 needs a laid-out view holder before it can be tapped.
        until { frames(); list.findViewHolderForAdapterPosition(0) != null }

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The tap must start the conversation screen; this call also removes that intent from the
        // queue.
        val opened = shadowOf(conversations).nextStartedActivity
        assertEquals(BeaconConversationActivity::class.java.name, opened.component!!.className)
    }

    @Test
    fun conversationOpenedFromTheListReloadsItAfterAReplyAndClosesItWithItself() {
        storeConfig()
        // A separate email gives a list with exactly one conversation, so row 0 is that
        // conversation.
        startConversations(1, "reload@example.com")
        val conversations = launch(BeaconConversationsActivity::class.java)
        val list = conversations.findViewById<RecyclerView>(R.id.beacon_data_recycler_view)
        val threads = { list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.conversations_item_total_threads) }
        until { frames(); threads() != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The list starts the conversation for a result, with request code 100.
        val opened = shadowOf(conversations).nextStartedActivityForResult
        assertEquals(100, opened.requestCode)
        // The conversation is launched from the list's own intent, so it carries the same extras.
        val conversation = launch(BeaconConversationActivity::class.java, opened.intent)

        // A reply sent from the conversation: the list below shows its new thread.
        conversation.findViewById<View>(R.id.conversation_reply).performClick()
        // The reply screen is never launched: the reply is sent through the API and its result
        // delivered by hand.
        val reply = shadowOf(conversation).nextStartedActivityForResult.intent
        // The latest conversation on the server is the one just created, so the reply goes to it.
        runBlocking { KoinSetup.koinApp!!.koin.get<BeaconUiApi>().sendReply(server.latestConversation()["id"].asString, "Thanks", emptyList()) }
        // RESULT_OK tells the conversation a reply was sent; it then sets its own result code,
        // which the next line passes on to the list.
        shadowOf(conversation).receiveResult(reply, Activity.RESULT_OK, null)
        shadowOf(conversations).receiveResult(opened.intent, shadowOf(conversation).resultCode, null)
        // The list reloads after the result and shows two threads for the conversation.
        until { frames(); threads()?.text?.toString() == "2" }

        // Close on the conversation closes the list too.
        shadowOf(conversation).clickMenuItem(R.id.menu_close)
        // The conversation's close result code is handed to the list, which must then finish as
        // well.
        shadowOf(conversations).receiveResult(opened.intent, shadowOf(conversation).resultCode, null)
        assertTrue(conversation.isFinishing && conversations.isFinishing)
    }

    @Test
    fun conversationShowsItsThreadsAndSendsAReplyWithAnAttachment() {
        storeConfig()
        startConversations(1)
        val id = server.latestConversation()["id"].asLong
        // The agent reply is added on the server, so it is the conversation's newest thread.
        server.agentReplyToConversation(id, "We refunded you")
        val conversation = launch(BeaconConversationActivity::class.java,
            Intent(app, BeaconConversationActivity::class.java).putExtra("com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID", "$id"))
        val list = conversation.findViewById<RecyclerView>(R.id.beacon_data_recycler_view)
        until { frames(); list.findViewHolderForAdapterPosition(0) != null }
        val body = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.conversation_thread_body)
        // Row 0 shows the agent's reply, the newest thread.
        assertEquals("We refunded you", body.text.toString())

        conversation.findViewById<View>(R.id.conversation_reply).performClick()
        val intent = shadowOf(conversation).nextStartedActivityForResult.intent
        val reply = launch(BeaconComposeReplyActivity::class.java, intent)
        reply.type(R.id.beacon_send_reply_message, "Thanks")
        reply.attach(R.id.beacon_message_attachment, file("note.txt"))
        until { reply.findViewById<ViewGroup>(R.id.attachments_root).childCount == 1 }
        reply.findViewById<View>(R.id.beacon_message_send).performClick()
        // The reply screen finishes once the send has gone through.
        until { reply.isFinishing }
        // In the server's JSON the newest thread comes first, so index 0 is the reply just sent.
        val thread = server.latestConversation()["threads"].asJsonArray[0].asJsonObject
        assertEquals("Thanks", thread["body"].asString)
        assertEquals("note.txt", thread["attachments"].asJsonArray[0].asJsonObject["filename"].asString)

        // Back on the conversation, the reply shows with its file, which a tap downloads and opens.
        shadowOf(conversation).receiveResult(intent, Activity.RESULT_OK, null)
        val files = { list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<ViewGroup>(R.id.conversation_attachments) }
        until { frames(); files()?.childCount == 1 }
        files()!!.getChildAt(0).performClick()
        // After the download the file is opened with an activity started for a result.
        until { shadowOf(conversation).peekNextStartedActivityForResult() != null }
        val view = shadowOf(conversation).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The opened file must have the 5 bytes of the default-size file that was attached.
        assertEquals(5, app.contentResolver.openInputStream(view.data!!)!!.readBytes().size)
    }

    @Test
    fun downloadOfAFileWithATwoLetterNameIsSaved() {
        var saved: File? = null
        // A two-letter name is saved from the response body straight into the cache directory.
        KoinSetup.koinApp!!.koin.get<AttachmentHelper>().saveDownloadedFile(app.cacheDir, "ab.txt", "hello".toResponseBody(),
            object : DownloadCallback {
                override fun onSuccess(file: File) { saved = file }
                // Rethrowing makes any download failure fail the test.
                override fun onError(exception: Throwable) = throw exception
                override fun onStart() {}
            })
        // Read right after the call, so the save is expected to finish before saveDownloadedFile
        // returns.
        assertEquals("hello", saved!!.readText())
    }

    @Test
    fun conversationsAskForTheEmailWhenNoneIsKnown() {
        // The datastore is reset for each test, so no email is known and the email prompt must
        // appear.
        val conversations = launch(BeaconConversationsActivity::class.java)
        until { conversations.shown(R.id.beacon_email_prompt) }
        // A value with no at sign is refused with the email validation message.
        conversations.type(R.id.email_prompt_email, "nope")
        conversations.findViewById<View>(R.id.save_email_button).performClick()
        until { conversations.findViewById<TextInputLayout>(R.id.email_prompt_layout).error != null }
        assertEquals(strings.emailValidationMessage, conversations.findViewById<TextInputLayout>(R.id.email_prompt_layout).error.toString())

        // A valid email is kept and the list loads: none yet for this customer.
        conversations.type(R.id.email_prompt_email, "new@example.com")
        conversations.findViewById<View>(R.id.save_email_button).performClick()
        // The message view appears because this new email has no conversations yet.
        until { conversations.shown(R.id.beacon_data_message_view) }
        assertEquals(strings.getNoPreviousMessagesError(), conversations.findViewById<TextView>(R.id.beacon_message_description).text.toString())
        assertEquals("new@example.com", BeaconInitProvider.beaconDatastore().email)
    }

    @Test
    fun replyClosedUnsentKeepsItsDraft() {
        val intent = Intent(app, BeaconComposeReplyActivity::class.java)
            .putExtra("com.melvinia.beacon.ui.EXTRA_MESSAGE", "42")
        val reply = launch(BeaconComposeReplyActivity::class.java, intent)
        reply.type(R.id.beacon_send_reply_message, "Half a thought")
        // Back is pressed without sending anything.
        reply.onBackPressed()
        until { reply.isFinishing }
        // The back press ends the screen with the code that getResultSent returns.
        assertEquals(BeaconComposeReplyActivity.getResultSent(), shadowOf(reply).resultCode)

        // The same intent, and so the same message extra, is used to open the screen again; the
        // typed text must come back as the draft.
        val again = launch(BeaconComposeReplyActivity::class.java, intent)
        until { again.findViewById<EditText>(R.id.beacon_send_reply_message).text.toString() == "Half a thought" }
        assertTrue(again.shown(R.id.beacon_send_reply_message))
    }
}
