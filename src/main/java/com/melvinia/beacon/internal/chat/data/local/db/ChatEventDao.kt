/*
 * Room DAO for chat events: inserts, targeted updates of status, author and timestamp, deletes,
 * and reads joined with the author row. The joined reads alias User columns with a user_ prefix so
 * that the nullable embedded author in EventFull picks them up. Room fills each event's
 * attachments and unfurled media through relations keyed on event_id. listWithAuthors is
 * observable LiveData, while the other methods run synchronously.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Embedded
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Relation
import androidx.room.Update
import com.melvinia.beacon.internal.chat.extensions.nowUTC
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import org.threeten.bp.OffsetDateTime
import timber.log.Timber

@Dao
internal interface ChatEventDao {

  @Insert(onConflict = OnConflictStrategy.ABORT)
  fun insert(entity: ChatEventDB)

  @Update(onConflict = OnConflictStrategy.ABORT)
  fun update(entity: ChatEventDB)

  /**
   * Tries an insert first. Any constraint failure, not only a duplicate id, turns into a full-row
   * update by primary key. Other exceptions propagate.
   */
  fun upsert(entity: ChatEventDB) {
    try {
      insert(entity)
    } catch (e: SQLiteConstraintException) {
      Timber.d("Updating $entity")
      update(entity)
    }
  }

  /**
   * Changes the primary key itself, so the row stored under oldId ends up under newId along with
   * the new content. isUpdatingATypingEvent is true unless the caller passes otherwise.
   */
  @Query("UPDATE Event SET id=:newId,body=:body, created_at=:createdAt,type=:type,status=:status,isUpdatingATypingEvent=:isUpdatingATypingEvent WHERE id=:oldId")
  fun updateIsTypingEvent(
    newId: String, body: String, createdAt: OffsetDateTime, type: ChatEventType,
    status: ChatEventStatus, oldId: String, isUpdatingATypingEvent: Boolean = true
  )

  @Query("select COUNT(id) from Event where id = :id")
  fun countById(id: String): Int

  /**
   * Returns the number of rows changed, which is 0 when no event has that id.
   */
  @Query("UPDATE Event SET status=:status WHERE id=:eventId")
  fun updateStatus(eventId: String, status: ChatEventStatus): Int

  @Query("UPDATE Event SET author_id=:authorId WHERE id=:eventId")
  fun updateAuthorId(eventId: String, authorId: Long): Int

  @Query("UPDATE Event SET updated_at=:updatedAt WHERE id=:eventId")
  fun updateLastModified(eventId: String, updatedAt: OffsetDateTime = nowUTC())

  @Query("select  Event.* from Event where status = :status")
  fun listByStatus(status: ChatEventStatus): List<ChatEventDB>

  /**
   * The LEFT OUTER JOIN keeps events whose author_id matches no User row; for those the user_
   * columns are null, so author comes back null. Rows are sorted by SQLite's datetime() of
   * created_at rather than by the raw column.
   */
  @Query(
    "select Event.*, "
      + "User.id as user_id, "
      + "User.displayName as user_displayName, "
      + "User.initials as user_initials,"
      + " User.type as user_type,"
      + " User.photo as user_photo from Event "
      + "LEFT OUTER JOIN User ON Event.author_id = User.id ORDER BY datetime(Event.created_at)"
  )
  fun listWithAuthors(): LiveData<List<EventFull>>

  @Query("DELETE FROM Event WHERE id=:id")
  fun deleteById(id: String)

  @Query("DELETE FROM Event")
  fun deleteAll()

  @Query(
    "select Event.*, "
      + "User.id as user_id, "
      + "User.displayName as user_displayName, "
      + "User.initials as user_initials,"
      + " User.type as user_type,"
      + " User.photo as user_photo from Event "
      + "LEFT OUTER JOIN User ON Event.author_id = User.id where Event.id = :eventId"
  )
  /**
   * Returns null when no event has eventId.
   */
  fun findWithAuthor(eventId: String): EventFull?

  /**
   * Get the count of all sent or received messages.
   *
   * We do not count messages created by Helpbot, so we filter out all messages where the
   * `author_id` is the user with id = 1 (see AuthorDefaults).
   *
   * @return the amount of sent or received messages, which are not created by Helpbot. It returns Int
   */

  @Query("select COUNT(id) from Event where type = :type and (status=:received or status=:sent) and author_id != :systemAuthorId")
  fun countSendOrReceivedMessagesNotFromHelpbot(
    type: ChatEventType = ChatEventType.message,
    received: ChatEventStatus = ChatEventStatus.received,
    sent: ChatEventStatus = ChatEventStatus.sent,
    systemAuthorId: Long = 1L
  ): Int

  /**
   * The lateinit lists are assigned by Room when it builds a result. Reading them on an instance
   * constructed by hand, before they are assigned, throws.
   */
  data class EventFull(
    @Embedded val event: ChatEventDB,
    @Embedded(prefix = "user_") val author: UserDB?
  ) {
    @Relation(entityColumn = "event_id", parentColumn = "id")
    lateinit var attachments: List<AttachmentEntity>

    @Relation(entityColumn = "event_id", parentColumn = "id")
    lateinit var unfurledMedia: List<UnfurledMediaDB>
  }
}
