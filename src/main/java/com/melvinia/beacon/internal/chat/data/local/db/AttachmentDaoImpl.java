/*
 * Implements AttachmentDao on a RoomDatabase. The constructor builds one insertion adapter and
 * several reusable SQL statements. Each DAO method binds its arguments, runs inside its own
 * transaction and releases what it borrowed. The local URI is stored as text through one shared
 * UriConverter, used both by the insert binder and by updateLocalUri. Every method asserts that it
 * is not inside a suspending transaction before touching the database.
 */
package com.melvinia.beacon.internal.chat.data.local.db;

import android.net.Uri;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AttachmentDaoImpl implements AttachmentDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<com.melvinia.beacon.internal.chat.data.local.db.AttachmentEntity> __insertionAdapterOfAttachmentEntity;

  // The same converter instance serves insert and updateLocalUri, so a URI written by either path
  // is turned into text the same way.
  private final UriConverter __uriConverter = new UriConverter();

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLocalUri;

  private final SharedSQLiteStatement __preparedStmtOfUpdate;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public AttachmentDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Binds placeholders 1 to 8 in the column order of createQuery, so a reordering there must be
    // matched here. With INSERT OR REPLACE, an existing row with the same id is deleted and the
    // new one written.
    this.__insertionAdapterOfAttachmentEntity = new EntityInsertionAdapter<com.melvinia.beacon.internal.chat.data.local.db.AttachmentEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Attachment` (`id`,`event_id`,`name`,`url`,`size`,`mime`,`thumbnail_url`,`local_uri`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, com.melvinia.beacon.internal.chat.data.local.db.AttachmentEntity value) {
        // Each nullable field is bound as SQL NULL when absent, since bindString and bindLong do
        // not accept null.
        if (value.getAttachmentId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAttachmentId());
        }
        if (value.getEventId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getEventId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUrl());
        }
        if (value.getSize() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getSize());
        }
        if (value.getMime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMime());
        }
        if (value.getThumbnailUrl() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getThumbnailUrl());
        }
        // The URI is converted first, and the null check is made on the converter's string result,
        // not on the Uri itself.
        final String _tmp;
        _tmp = __uriConverter.uriToString(value.getLocalUri());
        if (_tmp == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp);
        }
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Attachment WHERE id=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLocalUri = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Attachment SET local_uri=? where id=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Attachment SET id=?, event_id=?, thumbnail_url=? where id=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Attachment";
        return _query;
      }
    };
  }

  @Override
  public void insert(AttachmentEntity attachment) {
    // Throws when called from within a suspending transaction's context, where this blocking call
    // must not run.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // endTransaction in the finally block rolls the insert back if setTransactionSuccessful was
      // not reached, for example when binding throws.
      __insertionAdapterOfAttachmentEntity.insert(attachment);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(String id) {
    __db.assertNotSuspendingTransaction();
    // The borrowed statement must go back through release in the finally block, after the
    // transaction ends, so later calls can reuse the compiled statement.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    // A null id binds NULL, and id=NULL is never true in SQL, so the delete then removes no rows.
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void updateLocalUri(String id, Uri localUri) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLocalUri.acquire();
    int _argIndex = 1;
    final String _tmp;
    _tmp = __uriConverter.uriToString(localUri);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, _tmp);
    }
    // Placeholder 1 is the new local_uri and placeholder 2 the id, matching their order in the
    // UPDATE text. An id with no row changes nothing.
    _argIndex = 2;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateLocalUri.release(_stmt);
    }
  }

}
