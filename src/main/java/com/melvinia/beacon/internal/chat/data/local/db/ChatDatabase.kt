/*
 * Defines the Room database for chat users, events, attachments, chats and unfurled media, and
 * shares one process-wide instance. getInstance(context) builds it lazily under a lock on a
 * volatile field. When the schema version changes, the tables are wiped and rebuilt instead of
 * migrated. SeedCallback inserts the two placeholder authors on a background thread after creation
 * or a destructive migration, and reset() clears every table and then reseeds.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
  entities = [
    UserDB::class,
    ChatEventDB::class,
    AttachmentEntity::class,
    ChatEntity::class,
    UnfurledMediaDB::class
  ],
  version = 5,
  exportSchema = false
)
@TypeConverters(
  DateTimeConverter::class,
  ChatEventTypeConverter::class,
  ChatEventStatusConverter::class,
  AuthorTypeConverter::class,
  UriConverter::class
)
internal abstract class ChatDatabase : RoomDatabase() {
  abstract fun chatDao(): ChatDao
  abstract fun userDao(): UserDao
  abstract fun eventDao(): ChatEventDao
  abstract fun attachmentDao(): AttachmentDao
  abstract fun unfurledMediaDao(): UnfurledMediaDao

  companion object {

    @Volatile
    private var instance: ChatDatabase? = null

    fun getInstance(context: Context): ChatDatabase {
      // The second null check inside the lock stops two threads that both saw null from building
      // two databases.
      return instance ?: synchronized(this) {
        instance ?: buildDatabase(context).also {
          setInstance(it)
        }
      }
    }

    fun getInstance(): ChatDatabase? = instance

    fun setInstance(it: ChatDatabase) {
      instance = it
    }

    private fun buildDatabase(context: Context): ChatDatabase {
      return Room.databaseBuilder(context.applicationContext, ChatDatabase::class.java, "chatDB")
        .fallbackToDestructiveMigration()
        .addCallback(SeedCallback(context))
        .build()
    }

    private fun seed(database: ChatDatabase) {
      database.populateDefaults()
    }
  }

  /**
   * Runs on a background thread when called from the callback, but on the caller's thread when
   * called from reset. Since Room rejects main-thread queries by default, reset belongs off the
   * main thread.
   */
  private fun populateDefaults() {
    userDao().insertAll(listOf(AuthorDefaults.placeholderSystem(), AuthorDefaults.placeholderCustomer()))
  }

  class SeedCallback(private val context: Context) : RoomDatabase.Callback() {
    override fun onCreate(db: SupportSQLiteDatabase) {
      super.onCreate(db)
      BackgroundExecutor.runOnBackground {
        seed(getInstance(context))
      }
    }

    // A destructive upgrade recreates the tables without onCreate, so they are seeded again here.
    override fun onDestructiveMigration(db: SupportSQLiteDatabase) = onCreate(db)
  }

  fun reset() {
    clearAllTables()
    populateDefaults()
  }
}
