/*
 * Exercises ChatDatabase's DAOs on an in-memory Room database made for each test instance. One
 * agent user with id 7 is inserted in init, so events can name author 7. findWithAuthor returns an
 * event together with its author, attachments and unfurled media. The last test uses the on-disk
 * chatDB file and the getInstance singleton instead, to open an older database.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.room.Room
import com.melvinia.beacon.internal.ui.domain.until
import com.melvinia.beacon.internal.chat.model.AuthorType
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** The chat history in the Room database: stored, read back with its author and files, replaced. */
@RunWith(RobolectricTestRunner::class)
class ChatDatabaseTest {

    /**
     * allowMainThreadQueries lets the DAO calls run on the test thread; the in-memory database is
     * gone once the instance is dropped.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), ChatDatabase::class.java)
        .allowMainThreadQueries().build()
    /**
     * One fixed time is used for both timestamps, so createdAt can be compared after its round
     * trip through the database.
     */
    private val time = OffsetDateTime.of(2026, 12, 12, 10, 0, 0, 0, ZoneOffset.UTC)

    init {
        db.userDao().insert(UserDB(7L, AuthorType.agent, "Sam", "S", null))
    }

    /**
     * Each event is received, by author 7, with both timestamps set to time and the last flag
     * false.
     */
    private fun event(id: String, body: String, type: ChatEventType = ChatEventType.message) =
        ChatEventDB(id, body, time, time, ChatEventStatus.received, type, 7L, false)

    @Test
    fun anEventComesBackWithItsAuthorAndAttachment() {
        db.eventDao().insert(event("e1", "Hello"))
        // The second argument, e1, links the attachment to the event; the local Uri is stored with
        // it.
        db.attachmentDao().insert(AttachmentEntity("a1", "e1", "photo.png", "https://files/a1", 12L, "image/png", null, Uri.parse("content://a1")))

        val full = db.eventDao().findWithAuthor("e1")!!
        assertEquals("Hello", full.event.body)
        assertEquals(time, full.event.createdAt)
        assertEquals("Sam", full.author!!.displayName)
        assertEquals(listOf("photo.png"), full.attachments.map { it.name })
        assertEquals(Uri.parse("content://a1"), full.attachments.single().localUri)
    }

    @Test
    fun aTypingPlaceholderIsReplacedByTheMessage() {
        db.eventDao().insert(event("TYPING", "", ChatEventType.isTypingMessage))

        // The placeholder's row is rewritten as message m1 with the new body, type and status; the
        // last argument selects the row to rewrite.
        db.eventDao().updateIsTypingEvent("m1", "Here you go", time, ChatEventType.message, ChatEventStatus.received, "TYPING")

        // The old id no longer finds anything, so the row was changed in place rather than copied.
        assertNull(db.eventDao().findWithAuthor("TYPING"))
        val message = db.eventDao().findWithAuthor("m1")!!.event
        assertEquals("Here you go", message.body)
        assertEquals(ChatEventType.message, message.type)
    }

    @Test
    fun anEventOrLinkStoredAgainIsReplacedAndAnEventWithoutAuthorIsRead() {
        db.eventDao().upsert(event("e1", "Hello"))
        // upsert with an existing id replaces the row instead of failing on the key.
        db.eventDao().upsert(event("e1", "Hello again"))
        db.unfurledMediaDao().upsert(UnfurledMediaDB("e1", "https://a.example", "link", "Old", null, null, null, null))
        // A second link with the same event and URL replaces the first, so only "New" remains.
        db.unfurledMediaDao().upsert(UnfurledMediaDB("e1", "https://a.example", "link", "New", null, null, null, null))
        // A null author id, as a line item like "Chat ended" has.
        db.eventDao().insert(ChatEventDB("e2", "Chat ended", time, time, ChatEventStatus.received, ChatEventType.lineItem, null, false))

        val full = db.eventDao().findWithAuthor("e1")!!
        assertEquals("Hello again", full.event.body)
        assertEquals(listOf("New"), full.unfurledMedia.map { it.title })
        // The event still comes back when its author is missing; only the author is null.
        assertNull(db.eventDao().findWithAuthor("e2")!!.author)
    }

    @Test
    fun anUpgradeThatDropsTheTablesSeedsThePlaceholderAuthorsAgain() {
        val app = RuntimeEnvironment.getApplication()
        // Writes an empty database file at the chatDB path marked as version 4, so ChatDatabase
        // has to upgrade it when opening. mkdirs is needed because the databases directory may not
        // exist yet.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("chatDB").apply { parentFile!!.mkdirs() }, null)
            .apply { version = 4 }.close()
        // Clears the static instance by reflection, so getInstance builds a new database on the
        // file instead of returning one cached by an earlier test.
        ChatDatabase::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }

        val upgraded = ChatDatabase.getInstance(app)
        // Room keeps its queries off the main thread.
        until { runBlocking(Dispatchers.IO) { upgraded.userDao().findById(1L) } != null }
        // The other placeholder author, stored with id Long.MAX_VALUE, has to be seeded too.
        assertNotNull(runBlocking(Dispatchers.IO) { upgraded.userDao().findById(Long.MAX_VALUE) })
    }
}
