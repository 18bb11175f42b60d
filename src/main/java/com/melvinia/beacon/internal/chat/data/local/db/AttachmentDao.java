/*
 * Declares the Room operations on the Attachment table: an insert that replaces any row with the
 * same key, a delete by id, and an update that rewrites only the local URI of one row.
 */
package com.melvinia.beacon.internal.chat.data.local.db;

import android.net.Uri;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface AttachmentDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE) void insert(AttachmentEntity attachment);

    @Query("DELETE FROM Attachment WHERE id=:id") void deleteById(String id);

    @Query("UPDATE Attachment SET local_uri=:localUri where id=:id")
    void updateLocalUri(String id, Uri localUri);
}
