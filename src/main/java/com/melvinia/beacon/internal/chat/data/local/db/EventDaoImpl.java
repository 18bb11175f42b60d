/*
 * Stores and reads chat events in a Room database, mapping each event row to and from ChatEventDB
 * through converter objects for dates, status, type and author type. Writes run inside a
 * transaction on the shared database. Each one uses an insertion or update adapter or a shared
 * compiled statement, and releases that statement in a finally block. Simple reads return events
 * or counts from a single query. The join reads first walk the cursor to collect event ids, then
 * batch-load attachments and unfurled media for those ids, and finally walk the cursor again to
 * build EventFull objects that hold the event, its author, and both lists.
 */
package com.melvinia.beacon.internal.chat.data.local.db;

import android.database.Cursor;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.collection.ArrayMap;

import com.melvinia.beacon.internal.chat.model.AuthorType;
import com.melvinia.beacon.internal.chat.model.ChatEventStatus;
import com.melvinia.beacon.internal.chat.model.ChatEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.threeten.bp.OffsetDateTime;

/**
 * Implements ChatEventDao. Every query, transaction and invalidation-tracker call goes through one
 * RoomDatabase, and the converter instances are shared by every bind and read in the class. Write
 * methods return row counts or nothing. Read methods return lists, counts, one EventFull or null,
 * or an observable LiveData.
 */
public final class EventDaoImpl implements ChatEventDao {
  /**
   * Database passed in by the caller. The class never opens or closes it; it only queries it,
   * starts and ends transactions on it, and asks its invalidation tracker for LiveData.
   */
  private final RoomDatabase database;

  /**
   * Binds a ChatEventDB into the eight-column INSERT. insert() uses it inside a transaction.
   */
  private final EntityInsertionAdapter<ChatEventDB> insertionAdapter;

  /**
   * Turns OffsetDateTime into the stored text and back, for created_at and updated_at. Binds and
   * reads must both use it, so stored values round-trip in one format.
   */
  private final DateTimeConverter dateTimeConverter = new DateTimeConverter();

  /**
   * Maps ChatEventStatus to its stored string and back. Used for the status column and for every
   * status parameter in the queries below.
   */
  private final ChatEventStatusConverter statusConverter = new ChatEventStatusConverter();

  /**
   * Maps ChatEventType to its stored string and back, for the type column and the type filter in
   * the count query.
   */
  private final ChatEventTypeConverter typeConverter = new ChatEventTypeConverter();

  /**
   * Parses the local_uri column of attachment rows into a Uri. It is used only in loadAttachments.
   */
  private final UriConverter uriConverter = new UriConverter();

  /**
   * Binds a ChatEventDB into the full-row UPDATE matched by id. update() uses it.
   */
  private final EntityDeletionOrUpdateAdapter<ChatEventDB> updateAdapter;

  /**
   * Sets only updated_at for one id. updateLastModified uses it.
   */
  private final SharedSQLiteStatement updateUpdatedAtStatement;

  /**
   * Sets only status for one id. updateStatus uses it.
   */
  private final SharedSQLiteStatement updateStatusStatement;

  /**
   * Sets only author_id for one id. updateAuthorId uses it.
   */
  private final SharedSQLiteStatement updateAuthorIdStatement;

  /**
   * Reads the joined User.type column back into AuthorType. It is only used when building UserDB
   * from join rows, never for binding.
   */
  private final AuthorTypeConverter authorTypeConverter = new AuthorTypeConverter();

  /**
   * Rewrites id, body, created_at, type, status and the typing flag of the row found by a separate
   * id parameter. updateIsTypingEvent uses it.
   */
  private final SharedSQLiteStatement updateEventStatement;

  /**
   * Deletes the single row whose id matches. deleteById uses it.
   */
  private final SharedSQLiteStatement deleteByIdStatement;

  /**
   * Deletes every row of Event. deleteAll uses it.
   */
  private final SharedSQLiteStatement deleteAllStatement;

  /**
   * Only builds the adapters and statements and supplies their SQL. Nothing is executed against
   * the database here, so construction does no I/O.
   */
  public EventDaoImpl(RoomDatabase __db) {
    this.database = __db;
    this.insertionAdapter = new EntityInsertionAdapter<ChatEventDB>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indexes 1 to 8 used below. Reordering columns
        // without reordering the binds would put values in the wrong columns. With OR ABORT, a
        // constraint violation throws and the surrounding transaction rolls back.
        return "INSERT OR ABORT INTO `Event` (`id`,`body`,`created_at`,`updated_at`,`status`,`type`,`author_id`,`isUpdatingATypingEvent`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatEventDB value) {
        // A null id is written as SQL NULL rather than throwing, so any constraint on id is left
        // to the database.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getBody() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getBody());
        }
        final String _tmp;
        // The date goes through the converter first, and a null result from the converter is
        // stored as NULL. The same pattern applies to updated_at, status and type below.
        _tmp = dateTimeConverter.toDateString(value.getCreatedAt());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = dateTimeConverter.toDateString(value.getUpdatedAt());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = statusConverter.toValue(value.getStatus());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = typeConverter.toValue(value.getType());
        if (_tmp_3 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_3);
        }
        // author_id is a boxed Long. Null becomes SQL NULL, and any other value is unboxed and
        // bound as an integer.
        if (value.getAuthorId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getAuthorId());
        }
        final int _tmp_4;
        // The boolean is stored as 1 or 0, so this column is never NULL on insert. For example,
        // true binds 1.
        _tmp_4 = value.isUpdatingATypingEvent() ? 1 : 0;
        stmt.bindLong(8, _tmp_4);
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<ChatEventDB>(__db) {
      @Override
      public String createQuery() {
        // The WHERE id is bound from the same getId() as SET id, so this update can only rewrite a
        // row in place. It cannot rename a row; updateIsTypingEvent is the path that moves a row
        // to a new id.
        return "UPDATE OR ABORT `Event` SET `id` = ?,`body` = ?,`created_at` = ?,`updated_at` = ?,`status` = ?,`type` = ?,`author_id` = ?,`isUpdatingATypingEvent` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatEventDB value) {
        // Parameters 1 to 8 follow the same order and null rules as the insert binding above.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getBody() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getBody());
        }
        final String _tmp;
        _tmp = dateTimeConverter.toDateString(value.getCreatedAt());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = dateTimeConverter.toDateString(value.getUpdatedAt());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = statusConverter.toValue(value.getStatus());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = typeConverter.toValue(value.getType());
        if (_tmp_3 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_3);
        }
        if (value.getAuthorId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getAuthorId());
        }
        final int _tmp_4;
        _tmp_4 = value.isUpdatingATypingEvent() ? 1 : 0;
        stmt.bindLong(8, _tmp_4);
        // Parameter 9 is the WHERE id. A null id binds NULL, and `id = NULL` matches no row, so
        // nothing is updated.
        if (value.getId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getId());
        }
      }
    };
    this.updateUpdatedAtStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Event SET updated_at=? WHERE id=?";
        return _query;
      }
    };
    this.updateStatusStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Event SET status=? WHERE id=?";
        return _query;
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Event SET id=?, status=? WHERE id=?";
        return _query;
      }
    };
    this.updateAuthorIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Event SET author_id=? WHERE id=?";
        return _query;
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Event SET author_id=? WHERE status=?";
        return _query;
      }
    };
    this.updateEventStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Leaves updated_at and author_id untouched. The first parameter is the new id and the
        // seventh is the id used to find the row, so one call can rename a row from one id to
        // another.
        final String _query = "UPDATE Event SET id=?,body=?, created_at=?,type=?,status=?,isUpdatingATypingEvent=? WHERE id=?";
        return _query;
      }
    };
    this.deleteByIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Event WHERE id=?";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Event";
        return _query;
      }
    };
  }

  /**
   * Fills, in place, the lists held as values of the map, keyed by event id, with rows from
   * Attachment whose event_id matches a key. It returns nothing; callers read the same list
   * objects afterwards. An empty map does no query at all.
   */
  private void loadAttachments(final ArrayMap<String, ArrayList<AttachmentEntity>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Splits the keys into batches no larger than the bind-parameter limit and recurses on each
    // batch. With a limit of 999, 2,100 keys go out as batches of 999, 999 and 102.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // recursively load
      ArrayMap<String, ArrayList<AttachmentEntity>> _tmpInnerMap = new ArrayMap<>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      // Next index of outer map for recursive call is whatever we had been through already
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // The inner map holds the same ArrayList objects as the outer map, so rows added during
        // the recursive calls land in the caller's lists.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // Once a batch reaches the limit it is loaded immediately, and a fresh map starts the next
        // batch.
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          loadAttachments(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Loads the final partial batch. Without this step the trailing keys, 102 in the example
      // above, would get no attachments.
      if (_tmpIndex > 0) {
        loadAttachments(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // One IN query covers every key in this batch. The placeholders appended next must equal the
    // number of keys bound below.
    _stringBuilder.append("SELECT `id`,`event_id`,`name`,`url`,`size`,`mime`,`thumbnail_url`,`local_uri` FROM `Attachment` WHERE `event_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count is exactly the key count, since the query has no other parameters.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in keySet order starting at index 1, matching the placeholders one for one.
    for (String _item : _map.keySet()) {
      // A null key binds NULL. Under SQL, `IN (NULL)` matches no row, so that key's list stays
      // empty.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The false flag keeps the cursor as returned, since it is read in a single forward pass.
    final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
    try {
      // an _itemKeyIndex of -1 means the key column is absent
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "event_id");
      // If the event_id column is missing from the result, the method returns with every list left
      // empty.
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndex(_cursor, "event_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "name");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndex(_cursor, "url");
      final int _cursorIndexOfSizeInBytes = CursorUtil.getColumnIndex(_cursor, "size");
      final int _cursorIndexOfMime = CursorUtil.getColumnIndex(_cursor, "mime");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndex(_cursor, "thumbnail_url");
      final int _cursorIndexOfLocalUri = CursorUtil.getColumnIndex(_cursor, "local_uri");
      while(_cursor.moveToNext()) {
        final String _tmpKey = _cursor.getString(_itemKeyIndex);
        // Each row is routed to its event's list by event_id. A row whose key has no list in the
        // map is skipped.
        ArrayList<AttachmentEntity> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final AttachmentEntity _item_1;
          final String _tmpId;
          // Each absent column yields a null field instead of an exception. The same applies to
          // every column read below.
          if (_cursorIndexOfId == -1) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getString(_cursorIndexOfId);
          }
          final String _tmpEventId;
          if (_cursorIndexOfEventId == -1) {
            _tmpEventId = null;
          } else {
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
          }
          final String _tmpName;
          if (_cursorIndexOfName == -1) {
            _tmpName = null;
          } else {
            _tmpName = _cursor.getString(_cursorIndexOfName);
          }
          final String _tmpUrl;
          if (_cursorIndexOfUrl == -1) {
            _tmpUrl = null;
          } else {
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
          }
          final Long _tmpSizeInBytes;
          if (_cursorIndexOfSizeInBytes == -1) {
            _tmpSizeInBytes = null;
          } else {
            // A NULL size stays a null Long rather than becoming 0 from getLong.
            if (_cursor.isNull(_cursorIndexOfSizeInBytes)) {
              _tmpSizeInBytes = null;
            } else {
              _tmpSizeInBytes = _cursor.getLong(_cursorIndexOfSizeInBytes);
            }
          }
          final String _tmpMime;
          if (_cursorIndexOfMime == -1) {
            _tmpMime = null;
          } else {
            _tmpMime = _cursor.getString(_cursorIndexOfMime);
          }
          final String _tmpThumbnailUrl;
          if (_cursorIndexOfThumbnailUrl == -1) {
            _tmpThumbnailUrl = null;
          } else {
            _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
          }
          final Uri _tmpLocalUri;
          if (_cursorIndexOfLocalUri == -1) {
            _tmpLocalUri = null;
          } else {
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfLocalUri);
            // The Uri is parsed from the stored text through the shared converter.
            _tmpLocalUri = uriConverter.parseUri(_tmp);
          }
          _item_1 = new AttachmentEntity(_tmpId,_tmpEventId,_tmpName,_tmpUrl,_tmpSizeInBytes,_tmpMime,_tmpThumbnailUrl,_tmpLocalUri);
          // The row is appended to the list owned by the caller's map. Rows are appended in cursor
          // order, with no sorting applied.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      // The cursor is closed even if a row read throws. The pooled query object is not released in
      // this method.
      _cursor.close();
    }
  }

  /**
   * Uses the same batching and in-place filling as loadAttachments, but reads rows of the
   * UnfurledMedia table into UnfurledMediaDB lists keyed by event id.
   */
  private void loadUnfurledMedia(final ArrayMap<String, ArrayList<UnfurledMediaDB>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Batches over the bind limit are split and recursed exactly as in loadAttachments, sharing
    // the same list objects.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // recursively load
      ArrayMap<String, ArrayList<UnfurledMediaDB>> _tmpInnerMap = new ArrayMap<>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      // Next index of outer map for recursive call is whatever we had been through already
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          loadUnfurledMedia(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        loadUnfurledMedia(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Selects the eight columns passed, in this order, to the UnfurledMediaDB constructor below.
    _stringBuilder.append("SELECT `event_id`,`url`,`type`,`title`,`description`,`thumbnailUrl`,`mime`,`html` FROM `UnfurledMedia` WHERE `event_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : _map.keySet()) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
    try {
      // an _itemKeyIndex of -1 means the key column is absent
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "event_id");
      // A missing event_id column leaves every list empty.
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndex(_cursor, "event_id");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndex(_cursor, "url");
      final int _cursorIndexOfType = CursorUtil.getColumnIndex(_cursor, "type");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndex(_cursor, "title");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndex(_cursor, "description");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndex(_cursor, "thumbnailUrl");
      final int _cursorIndexOfMime = CursorUtil.getColumnIndex(_cursor, "mime");
      final int _cursorIndexOfHtml = CursorUtil.getColumnIndex(_cursor, "html");
      while(_cursor.moveToNext()) {
        final String _tmpKey = _cursor.getString(_itemKeyIndex);
        ArrayList<UnfurledMediaDB> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final UnfurledMediaDB _item_1;
          final String _tmpEventId;
          // A column missing from the result yields a null field. That column is not required.
          if (_cursorIndexOfEventId == -1) {
            _tmpEventId = null;
          } else {
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
          }
          final String _tmpUrl;
          if (_cursorIndexOfUrl == -1) {
            _tmpUrl = null;
          } else {
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
          }
          final String _tmpType;
          if (_cursorIndexOfType == -1) {
            _tmpType = null;
          } else {
            _tmpType = _cursor.getString(_cursorIndexOfType);
          }
          final String _tmpTitle;
          if (_cursorIndexOfTitle == -1) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
          }
          final String _tmpDescription;
          if (_cursorIndexOfDescription == -1) {
            _tmpDescription = null;
          } else {
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
          }
          final String _tmpThumbnailUrl;
          if (_cursorIndexOfThumbnailUrl == -1) {
            _tmpThumbnailUrl = null;
          } else {
            _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
          }
          final String _tmpMime;
          if (_cursorIndexOfMime == -1) {
            _tmpMime = null;
          } else {
            _tmpMime = _cursor.getString(_cursorIndexOfMime);
          }
          final String _tmpHtml;
          if (_cursorIndexOfHtml == -1) {
            _tmpHtml = null;
          } else {
            _tmpHtml = _cursor.getString(_cursorIndexOfHtml);
          }
          // The field order here must match the UnfurledMediaDB constructor parameters.
          _item_1 = new UnfurledMediaDB(_tmpEventId,_tmpUrl,_tmpType,_tmpTitle,_tmpDescription,_tmpThumbnailUrl,_tmpMime,_tmpHtml);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Counts events of one type whose status equals either given status and whose author_id differs
   * from the given id. Because `author_id != ?` is NULL when author_id is NULL, events with no
   * author are never counted.
   */
  @Override
  public int countSendOrReceivedMessagesNotFromHelpbot(ChatEventType type,
      ChatEventStatus received, ChatEventStatus sent, long systemAuthorId) {
    final String _sql = "select COUNT(id) from Event where type = ? and (status=? or status=?) and author_id != ?";
    // The four placeholders are bound in order: type, then the two statuses, then the author id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    final String _tmp;
    _tmp = typeConverter.toValue(type);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    _argIndex = 2;
    final String _tmp_1;
    _tmp_1 = statusConverter.toValue(received);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp_1);
    }
    _argIndex = 3;
    final String _tmp_2;
    _tmp_2 = statusConverter.toValue(sent);
    if (_tmp_2 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp_2);
    }
    _argIndex = 4;
    // The author id is a primitive long, so it always binds a number and never NULL.
    _statement.bindLong(_argIndex, systemAuthorId);
    // Checks, before querying, that the call is not made inside a suspending transaction on this
    // thread.
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      // COUNT always returns one row, so the zero fallback only covers an empty cursor.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      // Returns the pooled query object for reuse after the cursor is closed. The order of these
      // two releases matters less than both running in the finally block.
      _statement.release();
    }
  }

  /**
   * Returns the number of rows whose author_id was changed. The result is 0 when no row has that
   * id or the id is null.
   */
  @Override
  public int updateAuthorId(String eventId, long authorId) {
    database.assertNotSuspendingTransaction();
    // Acquires the shared compiled statement. The release in the finally block must follow every
    // acquire, or the statement stays marked in use.
    final SupportSQLiteStatement _stmt = updateAuthorIdStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, authorId);
    _argIndex = 2;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    // The transaction is committed only if setTransactionSuccessful runs. If executeUpdateDelete
    // throws, endTransaction rolls the change back.
    database.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
      updateAuthorIdStatement.release(_stmt);
    }
  }

  /**
   * Returns the number of rows changed. The status passes through the converter, and a null result
   * binds NULL.
   */
  @Override
  public int updateStatus(String id, ChatEventStatus status) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateStatusStatement.acquire();
    int _argIndex = 1;
    final String _tmp;
    _tmp = statusConverter.toValue(status);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, _tmp);
    }
    _argIndex = 2;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    database.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
      updateStatusStatement.release(_stmt);
    }
  }

  /**
   * Returns every event with the given status, in no ORDER BY order. If the status converts to
   * null, `status = NULL` matches nothing and the list is empty.
   */
  @Override
  public List<ChatEventDB> listByStatus(ChatEventStatus status) {
    final String _sql = "select  Event.* from Event where status = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final String _tmp;
    _tmp = statusConverter.toValue(status);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Each column must be present. getColumnIndexOrThrow throws rather than returning -1, unlike
      // the relation loaders.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfAuthorId = CursorUtil.getColumnIndexOrThrow(_cursor, "author_id");
      final int _cursorIndexOfIsUpdatingATypingEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "isUpdatingATypingEvent");
      // The list is presized to the row count.
      final List<ChatEventDB> _result = new ArrayList<ChatEventDB>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ChatEventDB _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpBody;
        _tmpBody = _cursor.getString(_cursorIndexOfBody);
        final OffsetDateTime _tmpCreatedAt;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfCreatedAt);
        _tmpCreatedAt = dateTimeConverter.fromDateString(_tmp_1);
        final OffsetDateTime _tmpUpdatedAt;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfUpdatedAt);
        _tmpUpdatedAt = dateTimeConverter.fromDateString(_tmp_2);
        final ChatEventStatus _tmpStatus;
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfStatus);
        _tmpStatus = statusConverter.fromValue(_tmp_3);
        final ChatEventType _tmpType;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfType);
        _tmpType = typeConverter.fromValue(_tmp_4);
        final Long _tmpAuthorId;
        // A NULL author_id stays null instead of reading as 0.
        if (_cursor.isNull(_cursorIndexOfAuthorId)) {
          _tmpAuthorId = null;
        } else {
          _tmpAuthorId = _cursor.getLong(_cursorIndexOfAuthorId);
        }
        final boolean _tmpIsUpdatingATypingEvent;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsUpdatingATypingEvent);
        // Any nonzero stored value reads as true. For example, 1 becomes true and 0 becomes false.
        _tmpIsUpdatingATypingEvent = _tmp_5 != 0;
        _item = new ChatEventDB(_tmpId,_tmpBody,_tmpCreatedAt,_tmpUpdatedAt,_tmpStatus,_tmpType,_tmpAuthorId,_tmpIsUpdatingATypingEvent);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Removes all events in one statement inside a transaction. Attachments and unfurled media are
   * not touched by this statement.
   */
  @Override
  public void deleteAll() {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAllStatement.release(_stmt);
    }
  }

  /**
   * Inserts one event inside a transaction. A constraint failure from OR ABORT throws and leaves
   * nothing written.
   */
  @Override
  public void insert(ChatEventDB event) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      insertionAdapter.insert(event);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Removes the row with this id, if any. A null id binds NULL and deletes nothing.
   */
  @Override
  public void deleteById(String eventId) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
    int _argIndex = 1;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteByIdStatement.release(_stmt);
    }
  }

  /**
   * Finds the row by tempId and overwrites its id, body, created_at, type, status and typing flag.
   * Passing a new id with an old tempId renames the row. If no row has tempId, nothing changes and
   * no error is raised.
   */
  @Override
  public void updateIsTypingEvent(String id, String body, OffsetDateTime createdAt,
      ChatEventType type, ChatEventStatus status, String tempId, boolean isUpdating) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateEventStatement.acquire();
    int _argIndex = 1;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    _argIndex = 2;
    if (body == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, body);
    }
    _argIndex = 3;
    final String _tmp;
    _tmp = dateTimeConverter.toDateString(createdAt);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, _tmp);
    }
    _argIndex = 4;
    final String _tmp_1;
    _tmp_1 = typeConverter.toValue(type);
    if (_tmp_1 == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, _tmp_1);
    }
    _argIndex = 5;
    final String _tmp_2;
    _tmp_2 = statusConverter.toValue(status);
    if (_tmp_2 == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, _tmp_2);
    }
    _argIndex = 6;
    final int _tmp_3;
    // The flag is stored as 1 or 0, the same as the insert binding.
    _tmp_3 = isUpdating ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_3);
    _argIndex = 7;
    // tempId is parameter 7, the WHERE id. Only this value selects the row; id at parameter 1 is
    // the value written.
    if (tempId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, tempId);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updateEventStatement.release(_stmt);
    }
  }

  /**
   * Writes only updated_at for one event. A null eventId matches no row.
   */
  @Override
  public void updateLastModified(String eventId, OffsetDateTime updatedAt) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateUpdatedAtStatement.acquire();
    int _argIndex = 1;
    final String _tmp;
    _tmp = dateTimeConverter.toDateString(updatedAt);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, _tmp);
    }
    _argIndex = 2;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updateUpdatedAtStatement.release(_stmt);
    }
  }

  /**
   * Returns a LiveData list of every event with its author, attachments and unfurled media. The
   * query runs on the observing side of the LiveData, not during this call.
   */
  @Override
  public LiveData<List<EventFull>> listWithAuthors() {
    // The LEFT OUTER JOIN keeps events that have no matching user. Ordering uses SQLite's
    // datetime() of the stored text, which is NULL for text it cannot parse, and NULLs sort first
    // in ascending order.
    final String _sql = "select Event.*, User.id as user_id, User.displayName as user_displayName, User.initials as user_initials, User.type as user_type, User.photo as user_photo from Event LEFT OUTER JOIN User ON Event.author_id = User.id ORDER BY datetime(Event.created_at)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Lists every table the result reads from, so a change to any of them, including Attachment
    // and UnfurledMedia, makes the tracker rerun the Callable while the LiveData is observed.
    return database.getInvalidationTracker().createLiveData(new String[]{"Attachment","UnfurledMedia","Event","User"}, false, new Callable<List<EventFull>>() {
      @Override
      public List<EventFull> call() throws Exception {
        // The true flag is passed here, where the cursor is walked twice, and false in the
        // single-pass queries.
        final Cursor _cursor = DBUtil.query(database, _statement, true, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfAuthorId = CursorUtil.getColumnIndexOrThrow(_cursor, "author_id");
          final int _cursorIndexOfIsUpdatingATypingEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "isUpdatingATypingEvent");
          // The user columns are read through their aliases, because Event.* already supplies an
          // id column.
          final int _cursorIndexOfId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_displayName");
          final int _cursorIndexOfInitials = CursorUtil.getColumnIndexOrThrow(_cursor, "user_initials");
          final int _cursorIndexOfType_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "user_type");
          final int _cursorIndexOfPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "user_photo");
          // Maps from event id to an initially empty list. The loaders below fill these lists, and
          // the second pass reads them.
          final ArrayMap<String, ArrayList<AttachmentEntity>> _collectionAttachment = new ArrayMap<String, ArrayList<AttachmentEntity>>();
          final ArrayMap<String, ArrayList<UnfurledMediaDB>> _collectionUnfurled = new ArrayMap<String, ArrayList<UnfurledMediaDB>>();
          // The first pass only registers each row's event id in both maps. If the same id appears
          // on several rows, those rows share one list.
          while (_cursor.moveToNext()) {
            final String _tmpKey = _cursor.getString(_cursorIndexOfId);
            ArrayList<AttachmentEntity> _tmpAttachmentsCollection = _collectionAttachment.get(_tmpKey);
            if (_tmpAttachmentsCollection == null) {
              _tmpAttachmentsCollection = new ArrayList<AttachmentEntity>();
              _collectionAttachment.put(_tmpKey, _tmpAttachmentsCollection);
            }
            final String _tmpKey_1 = _cursor.getString(_cursorIndexOfId);
            ArrayList<UnfurledMediaDB> _tmpUnfurledMediaCollection = _collectionUnfurled.get(_tmpKey_1);
            if (_tmpUnfurledMediaCollection == null) {
              _tmpUnfurledMediaCollection = new ArrayList<UnfurledMediaDB>();
              _collectionUnfurled.put(_tmpKey_1, _tmpUnfurledMediaCollection);
            }
          }
          // Moves the cursor back to before the first row, so the second pass's moveToNext starts
          // at row one. Without this reset the second loop would read nothing.
          _cursor.moveToPosition(-1);
          // Both loaders must run before the second pass, since EventFull objects take the lists
          // in whatever state they are in at that point.
          loadAttachments(_collectionAttachment);
          loadUnfurledMedia(_collectionUnfurled);
          final List<EventFull> _result = new ArrayList<EventFull>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final EventFull _item;
            final ChatEventDB _tmpEvent;
            // The event is null only when every Event column in the row is NULL. Any non-null
            // column produces a ChatEventDB.
            if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfAuthorId) && _cursor.isNull(_cursorIndexOfIsUpdatingATypingEvent))) {
              final String _tmpId;
              _tmpId = _cursor.getString(_cursorIndexOfId);
              final String _tmpBody;
              _tmpBody = _cursor.getString(_cursorIndexOfBody);
              final OffsetDateTime _tmpCreatedAt;
              final String _tmp;
              _tmp = _cursor.getString(_cursorIndexOfCreatedAt);
              _tmpCreatedAt = dateTimeConverter.fromDateString(_tmp);
              final OffsetDateTime _tmpUpdatedAt;
              final String _tmp_1;
              _tmp_1 = _cursor.getString(_cursorIndexOfUpdatedAt);
              _tmpUpdatedAt = dateTimeConverter.fromDateString(_tmp_1);
              final ChatEventStatus _tmpStatus;
              final String _tmp_2;
              _tmp_2 = _cursor.getString(_cursorIndexOfStatus);
              _tmpStatus = statusConverter.fromValue(_tmp_2);
              final ChatEventType _tmpType;
              final String _tmp_3;
              _tmp_3 = _cursor.getString(_cursorIndexOfType);
              _tmpType = typeConverter.fromValue(_tmp_3);
              final Long _tmpAuthorId;
              if (_cursor.isNull(_cursorIndexOfAuthorId)) {
                _tmpAuthorId = null;
              } else {
                _tmpAuthorId = _cursor.getLong(_cursorIndexOfAuthorId);
              }
              final boolean _tmpIsUpdatingATypingEvent;
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfIsUpdatingATypingEvent);
              _tmpIsUpdatingATypingEvent = _tmp_4 != 0;
              _tmpEvent = new ChatEventDB(_tmpId,_tmpBody,_tmpCreatedAt,_tmpUpdatedAt,_tmpStatus,_tmpType,_tmpAuthorId,_tmpIsUpdatingATypingEvent);
            } else  {
              _tmpEvent = null;
            }
            final UserDB _tmpUser;
            // With the LEFT JOIN, an event whose author_id has no User row gets all user columns
            // NULL, and so a null user.
            if (!(_cursor.isNull(_cursorIndexOfId_1) && _cursor.isNull(_cursorIndexOfDisplayName) && _cursor.isNull(_cursorIndexOfInitials) && _cursor.isNull(_cursorIndexOfType_1) && _cursor.isNull(_cursorIndexOfPhoto))) {
              final long _tmpId_1;
              // The user id is read as a primitive long, so a NULL user_id in an otherwise
              // non-null user would read as 0.
              _tmpId_1 = _cursor.getLong(_cursorIndexOfId_1);
              final String _tmpDisplayName;
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
              final String _tmpInitials;
              _tmpInitials = _cursor.getString(_cursorIndexOfInitials);
              final AuthorType _tmpType_1;
              final String _tmp_5;
              _tmp_5 = _cursor.getString(_cursorIndexOfType_1);
              _tmpType_1 = authorTypeConverter.fromDbValue(_tmp_5);
              final String _tmpPhoto;
              _tmpPhoto = _cursor.getString(_cursorIndexOfPhoto);
              _tmpUser = new UserDB(_tmpId_1,_tmpType_1,_tmpDisplayName,_tmpInitials,_tmpPhoto);
            } else  {
              _tmpUser = null;
            }
            // The lists are looked up again by the event id. A missing entry falls back to a new
            // empty list, so attachments and unfurledMedia are never null.
            final ArrayList<AttachmentEntity> _tmpAttachmentsCollection_1 = _collectionAttachment.get(_cursor.getString(_cursorIndexOfId));
            final ArrayList _tmpAttachmentsCollection_2;
            if (_tmpAttachmentsCollection_1 == null) {
              _tmpAttachmentsCollection_2 = new ArrayList<AttachmentEntity>();
            } else {
              _tmpAttachmentsCollection_2 = _tmpAttachmentsCollection_1;
            }
            final ArrayList<UnfurledMediaDB> _tmpUnfurledMediaCollection_1 = _collectionUnfurled.get(_cursor.getString(_cursorIndexOfId));
            final ArrayList _tmpUnfurledMediaCollection_2;
            if (_tmpUnfurledMediaCollection_1 == null) {
              _tmpUnfurledMediaCollection_2 = new ArrayList<UnfurledMediaDB>();
            } else {
              _tmpUnfurledMediaCollection_2 = _tmpUnfurledMediaCollection_1;
            }
            // The lists are assigned after construction rather than passed in, and they are the
            // same objects the loaders filled.
            _item = new EventFull(_tmpEvent,_tmpUser);
            _item.attachments = _tmpAttachmentsCollection_2;
            _item.unfurledMedia = _tmpUnfurledMediaCollection_2;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is held for as long as the LiveData's Callable exists, and is only
      // returned to the pool when the Callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns the event with this id, with its author and relation lists, or null when no row
   * matches. It uses the same two-pass loading as listWithAuthors, but builds only the first row.
   */
  @Override
  public EventFull findWithAuthor(String eventId) {
    final String _sql = "select Event.*, User.id as user_id, User.displayName as user_displayName, User.initials as user_initials, User.type as user_type, User.photo as user_photo from Event LEFT OUTER JOIN User ON Event.author_id = User.id where Event.id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (eventId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, eventId);
    }
    database.assertNotSuspendingTransaction();
    // The cursor is walked twice, once to collect ids and once to build the result, so the same
    // flag as in listWithAuthors is used.
    final Cursor _cursor = DBUtil.query(database, _statement, true, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfAuthorId = CursorUtil.getColumnIndexOrThrow(_cursor, "author_id");
      final int _cursorIndexOfIsUpdatingATypingEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "isUpdatingATypingEvent");
      final int _cursorIndexOfId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_displayName");
      final int _cursorIndexOfInitials = CursorUtil.getColumnIndexOrThrow(_cursor, "user_initials");
      final int _cursorIndexOfType_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "user_type");
      final int _cursorIndexOfPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "user_photo");
      final ArrayMap<String, ArrayList<AttachmentEntity>> _collectionAttachment = new ArrayMap<String, ArrayList<AttachmentEntity>>();
      final ArrayMap<String, ArrayList<UnfurledMediaDB>> _collectionUnfurled = new ArrayMap<String, ArrayList<UnfurledMediaDB>>();
      while (_cursor.moveToNext()) {
        final String _tmpKey = _cursor.getString(_cursorIndexOfId);
        ArrayList<AttachmentEntity> _tmpAttachmentsCollection = _collectionAttachment.get(_tmpKey);
        if (_tmpAttachmentsCollection == null) {
          _tmpAttachmentsCollection = new ArrayList<AttachmentEntity>();
          _collectionAttachment.put(_tmpKey, _tmpAttachmentsCollection);
        }
        final String _tmpKey_1 = _cursor.getString(_cursorIndexOfId);
        ArrayList<UnfurledMediaDB> _tmpUnfurledMediaCollection = _collectionUnfurled.get(_tmpKey_1);
        if (_tmpUnfurledMediaCollection == null) {
          _tmpUnfurledMediaCollection = new ArrayList<UnfurledMediaDB>();
          _collectionUnfurled.put(_tmpKey_1, _tmpUnfurledMediaCollection);
        }
      }
      // Resets the cursor before the relation loads. The moveToFirst below repositions it anyway.
      _cursor.moveToPosition(-1);
      loadAttachments(_collectionAttachment);
      loadUnfurledMedia(_collectionUnfurled);
      final EventFull _result;
      // Only the first row is used. If the join yields more rows, the rest are ignored.
      if(_cursor.moveToFirst()) {
        final EventFull _item;
        final ChatEventDB _tmpEvent;
        if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfAuthorId) && _cursor.isNull(_cursorIndexOfIsUpdatingATypingEvent))) {
          final String _tmpId;
          _tmpId = _cursor.getString(_cursorIndexOfId);
          final String _tmpBody;
          _tmpBody = _cursor.getString(_cursorIndexOfBody);
          final OffsetDateTime _tmpCreatedAt;
          final String _tmp;
          _tmp = _cursor.getString(_cursorIndexOfCreatedAt);
          _tmpCreatedAt = dateTimeConverter.fromDateString(_tmp);
          final OffsetDateTime _tmpUpdatedAt;
          final String _tmp_1;
          _tmp_1 = _cursor.getString(_cursorIndexOfUpdatedAt);
          _tmpUpdatedAt = dateTimeConverter.fromDateString(_tmp_1);
          final ChatEventStatus _tmpStatus;
          final String _tmp_2;
          _tmp_2 = _cursor.getString(_cursorIndexOfStatus);
          _tmpStatus = statusConverter.fromValue(_tmp_2);
          final ChatEventType _tmpType;
          final String _tmp_3;
          _tmp_3 = _cursor.getString(_cursorIndexOfType);
          _tmpType = typeConverter.fromValue(_tmp_3);
          final Long _tmpAuthorId;
          if (_cursor.isNull(_cursorIndexOfAuthorId)) {
            _tmpAuthorId = null;
          } else {
            _tmpAuthorId = _cursor.getLong(_cursorIndexOfAuthorId);
          }
          final boolean _tmpIsUpdatingATypingEvent;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfIsUpdatingATypingEvent);
          _tmpIsUpdatingATypingEvent = _tmp_4 != 0;
          _tmpEvent = new ChatEventDB(_tmpId,_tmpBody,_tmpCreatedAt,_tmpUpdatedAt,_tmpStatus,_tmpType,_tmpAuthorId,_tmpIsUpdatingATypingEvent);
        } else  {
          _tmpEvent = null;
        }
        final UserDB _tmpUser;
        if (!(_cursor.isNull(_cursorIndexOfId_1) && _cursor.isNull(_cursorIndexOfDisplayName) && _cursor.isNull(_cursorIndexOfInitials) && _cursor.isNull(_cursorIndexOfType_1) && _cursor.isNull(_cursorIndexOfPhoto))) {
          final long _tmpId_1;
          _tmpId_1 = _cursor.getLong(_cursorIndexOfId_1);
          final String _tmpDisplayName;
          _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
          final String _tmpInitials;
          _tmpInitials = _cursor.getString(_cursorIndexOfInitials);
          final AuthorType _tmpType_1;
          final String _tmp_5;
          _tmp_5 = _cursor.getString(_cursorIndexOfType_1);
          _tmpType_1 = authorTypeConverter.fromDbValue(_tmp_5);
          final String _tmpPhoto;
          _tmpPhoto = _cursor.getString(_cursorIndexOfPhoto);
          _tmpUser = new UserDB(_tmpId_1,_tmpType_1,_tmpDisplayName,_tmpInitials,_tmpPhoto);
        } else  {
          _tmpUser = null;
        }
        final ArrayList<AttachmentEntity> _tmpAttachmentsCollection_1 = _collectionAttachment.get(_cursor.getString(_cursorIndexOfId));
        final ArrayList _tmpAttachmentsCollection_2;
        if (_tmpAttachmentsCollection_1 == null) {
          _tmpAttachmentsCollection_2 = new ArrayList<AttachmentEntity>();
        } else {
          _tmpAttachmentsCollection_2 = _tmpAttachmentsCollection_1;
        }
        final ArrayList<UnfurledMediaDB> _tmpUnfurledMediaCollection_1 = _collectionUnfurled.get(_cursor.getString(_cursorIndexOfId));
        final ArrayList _tmpUnfurledMediaCollection_2;
        if (_tmpUnfurledMediaCollection_1 == null) {
          _tmpUnfurledMediaCollection_2 = new ArrayList<UnfurledMediaDB>();
        } else {
          _tmpUnfurledMediaCollection_2 = _tmpUnfurledMediaCollection_1;
        }
        _item = new EventFull(_tmpEvent,_tmpUser);
        _item.attachments = _tmpAttachmentsCollection_2;
        _item.unfurledMedia = _tmpUnfurledMediaCollection_2;
        _result = _item;
      } else {
        // No matching row gives null rather than an EventFull with empty fields.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Overwrites the stored row with the same id inside a transaction. Zero matched rows is not an
   * error, and the adapter's count is discarded.
   */
  @Override
  public void update(ChatEventDB event) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // The adapter binds all nine parameters from the event. A constraint failure throws, and the
      // transaction then rolls back.
      updateAdapter.handle(event);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Returns how many rows have this id. A null id binds NULL, which matches no row and gives 0.
   */
  @Override
  public int countById(String id) {
    final String _sql = "select COUNT(id) from Event where id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      // COUNT yields exactly one row, so the result is read from column 0 of the first row.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void upsert(ChatEventDB db) {
    // No outer transaction: a failed insert inside one would roll back the update that follows.
    // This delegates to the interface's default body, passing this DAO so its calls go through
    // the methods in this class.
    ChatEventDao.DefaultImpls.upsert(EventDaoImpl.this, db);
  }
}
