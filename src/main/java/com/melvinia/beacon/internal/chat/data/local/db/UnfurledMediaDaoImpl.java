/*
 * Room DAO that writes link-preview rows into the UnfurledMedia table. The constructor builds two
 * insertion adapters that bind the same eight columns in the same order and differ only in
 * conflict handling: ABORT for insert and REPLACE for insertOrReplace. Each write method wraps a
 * single insert in its own transaction. upsert hands off to the interface's default implementation
 * and passes this DAO as its receiver.
 */
package com.melvinia.beacon.internal.chat.data.local.db;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class UnfurledMediaDaoImpl implements UnfurledMediaDao {
  private final RoomDatabase database;
  /**
   * Plain insert: a row whose event_id and url match an existing row breaks the primary key and
   * the statement aborts.
   */
  private final EntityInsertionAdapter<UnfurledMediaDB> insertAdapter;
  /**
   * On a key clash the existing row is removed and the new one is written, so every column takes
   * the new values.
   */
  private final EntityInsertionAdapter<UnfurledMediaDB> replaceAdapter;

  public UnfurledMediaDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter<UnfurledMediaDB>(database) {
      @Override
      public void bind(SupportSQLiteStatement statement, UnfurledMediaDB entity) {
        // Parameter indexes start at 1 and follow the column order in createQuery; a null must be
        // bound explicitly with bindNull.
        if (entity.getEventId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getEventId());
        }
        if (entity.getUrl() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getUrl());
        }
        if (entity.getType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getType());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getTitle());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getDescription());
        }
        if (entity.getThumbnailUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getThumbnailUrl());
        }
        if (entity.getMime() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getMime());
        }
        if (entity.getHtml() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getHtml());
        }
      }

      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `UnfurledMedia` (`event_id`,`url`,`type`,`title`,`description`,`thumbnailUrl`,`mime`,`html`) VALUES (?,?,?,?,?,?,?,?)";
      }
    };
    this.replaceAdapter = new EntityInsertionAdapter<UnfurledMediaDB>(database) {
      @Override
      public void bind(SupportSQLiteStatement statement, UnfurledMediaDB entity) {
        if (entity.getEventId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getEventId());
        }
        if (entity.getUrl() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getUrl());
        }
        if (entity.getType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getType());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getTitle());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getDescription());
        }
        if (entity.getThumbnailUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getThumbnailUrl());
        }
        if (entity.getMime() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getMime());
        }
        if (entity.getHtml() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getHtml());
        }
      }

      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `UnfurledMedia` (`event_id`,`url`,`type`,`title`,`description`,`thumbnailUrl`,`mime`,`html`) VALUES (?,?,?,?,?,?,?,?)";
      }
    };
    new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM UnfurledMedia";
      }
    };
  }

  @Override
  public void insert(UnfurledMediaDB entity) {
    // Throws if the thread is inside a suspending Room transaction, so this blocking path must run
    // outside one.
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      this.insertAdapter.insert(entity);
      // Reached only when the insert did not throw. A duplicate key under ABORT throws, so
      // endTransaction rolls the write back and the exception propagates to the caller.
      this.database.setTransactionSuccessful();
    } finally {
      // Runs on success and on failure, and commits only if setTransactionSuccessful was reached.
      this.database.endTransaction();
    }
  }

  @Override
  public void insertOrReplace(UnfurledMediaDB entity) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // REPLACE settles a key clash instead of throwing, so a duplicate (event_id, url) still
      // commits here.
      this.replaceAdapter.insert(entity);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  /**
   * DefaultImpls.upsert runs outside a transaction: a failed insert inside one would roll back the
   * replacement that follows.
   */
  @Override
  public void upsert(UnfurledMediaDB retrievedMedia) {
    UnfurledMediaDao.DefaultImpls.upsert(this, retrievedMedia);
  }
}
