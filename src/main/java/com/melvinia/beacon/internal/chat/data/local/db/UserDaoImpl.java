/*
 * Room DAO for User rows: it inserts one user or a list with INSERT OR REPLACE, and looks a user
 * up by id. Writes go through one insertion adapter, with one transaction per call. The author
 * type is turned into stored text and back by an AuthorTypeConverter instance that the DAO holds.
 */
package com.melvinia.beacon.internal.chat.data.local.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.melvinia.beacon.internal.chat.model.AuthorType;

import java.util.List;

public final class UserDaoImpl implements UserDao {
  /**
   * Both the insert binding and findById use this converter, which keeps the written and read
   * forms of the type column consistent.
   */
  private final AuthorTypeConverter converter = new AuthorTypeConverter();
  private final RoomDatabase database;
  private final EntityInsertionAdapter<UserDB> insertAdapter;

  public UserDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter<UserDB>(database) {
      @Override
      public void bind(SupportSQLiteStatement statement, UserDB entity) {
        // Binding order matches the column list in createQuery; id is primitive, so it is always
        // bound as a number.
        statement.bindLong(1, entity.getId());
        // If the converter returns null, the type column gets SQL NULL.
        String _tmp = UserDaoImpl.this.converter.toDbValue(entity.getType());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _tmp);
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDisplayName());
        }
        if (entity.getInitials() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getInitials());
        }
        if (entity.getPhoto() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPhoto());
        }
      }

      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `User` (`id`,`type`,`displayName`,`initials`,`photo`) VALUES (?,?,?,?,?)";
      }
    };
    new EntityDeletionOrUpdateAdapter<UserDB>(database) {
      @Override
      public void bind(SupportSQLiteStatement statement, UserDB entity) {
        statement.bindLong(1, entity.getId());
      }

      @Override
      public String createQuery() {
        return "DELETE FROM `User` WHERE `id` = ?";
      }
    };
  }

  @Override
  public long insert(UserDB userDB) {
    long _result;
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // Returns the row id that SQLite reports for the written row.
      _result = this.insertAdapter.insertAndReturnId(userDB);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
    return _result;
  }

  @Override
  public UserDB findById(long id) {
    // Takes a pooled statement with one argument slot; the finally block must release it back to
    // the pool.
    RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from user where id = ?", 1);
    _statement.bindLong(1, id);
    this.database.assertNotSuspendingTransaction();
    Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      // Columns are found by name, so a schema missing any of them throws here instead of
      // returning a half-filled user.
      int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      int _cursorIndexOfInitials = CursorUtil.getColumnIndexOrThrow(_cursor, "initials");
      int _cursorIndexOfPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "photo");
      UserDB _result = null;
      // Only the first row is read. id is the primary key, so there is at most one row, and when
      // there is none the result stays null.
      if (_cursor.moveToFirst()) {
        long _tmpId;
        AuthorType _tmpType;
        String _tmpDisplayName;
        String _tmpInitials;
        String _tmpPhoto;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        String _tmp = _cursor.getString(_cursorIndexOfType);
        // Stored type text goes back through the same converter that wrote it.
        _tmpType = this.converter.fromDbValue(_tmp);
        _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        _tmpInitials = _cursor.getString(_cursorIndexOfInitials);
        _tmpPhoto = _cursor.getString(_cursorIndexOfPhoto);
        _result = new UserDB(_tmpId,_tmpType,_tmpDisplayName,_tmpInitials,_tmpPhoto);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released even if reading a column throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insertAll(List<UserDB> userDBs) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // The whole list shares one transaction: if any insert throws, none of the users are kept,
      // and an empty list commits nothing.
      this.insertAdapter.insert(userDBs);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }
}
