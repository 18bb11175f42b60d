/*
 * Room DAO that stores unfurled media rows, falling back from an aborting insert to a replacing
 * insert when a constraint fails.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import android.database.sqlite.SQLiteConstraintException
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import timber.log.Timber

@Dao
internal interface UnfurledMediaDao {

  @Insert(onConflict = OnConflictStrategy.ABORT)
  fun insert(entity: UnfurledMediaDB)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun insertOrReplace(entity: UnfurledMediaDB)

  /**
   * REPLACE deletes the conflicting row and inserts the new one, rather than updating it in place.
   */
  fun upsert(entity: UnfurledMediaDB) {
    try {
      insert(entity)
    } catch (e: SQLiteConstraintException) {
      Timber.d("Updating $entity")
      insertOrReplace(entity)
    }
  }
}
