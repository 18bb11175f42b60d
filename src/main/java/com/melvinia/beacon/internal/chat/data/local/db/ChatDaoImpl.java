/*
 * Implements ChatDao on a RoomDatabase for the Chat table. Writes go through an insertion adapter,
 * an update adapter or a shared prepared statement. Each write runs in its own transaction, which
 * is marked successful only after the statement completes. findById reads one row through a pooled
 * query and a cursor. The three timestamp columns pass through one DateTimeConverter instance in
 * both directions, so the text written and the values read use the same conversion.
 */
package com.melvinia.beacon.internal.chat.data.local.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import org.threeten.bp.OffsetDateTime;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatDaoImpl implements ChatDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<com.melvinia.beacon.internal.chat.data.local.db.ChatEntity> __insertionAdapterOfChatEntity;

  private final DateTimeConverter __dateTimeConverter = new DateTimeConverter();

  private final EntityDeletionOrUpdateAdapter<com.melvinia.beacon.internal.chat.data.local.db.ChatEntity> __updateAdapterOfChatEntity;

  private final SharedSQLiteStatement __preparedStmtOfUpdate;

  private final SharedSQLiteStatement __preparedStmtOfUpdateAgentId;

  public ChatDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Binds 11 placeholders in the column order of createQuery. INSERT OR REPLACE deletes any
    // existing row with the same id before inserting, so a re-insert overwrites every column
    // rather than merging.
    this.__insertionAdapterOfChatEntity = new EntityInsertionAdapter<com.melvinia.beacon.internal.chat.data.local.db.ChatEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Chat` (`id`,`customer_id`,`agent_id`,`attachmentCount`,`messagesCount`,`unreadMessages`,`created_at`,`updated_at`,`ended_at`,`pusherPresence`,`pusherPrivate`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, com.melvinia.beacon.internal.chat.data.local.db.ChatEntity value) {
        if (value.getChatId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getChatId());
        }
        // customerId is a primitive long and is always bound. agentId is boxed and becomes NULL
        // when absent.
        stmt.bindLong(2, value.getCustomerId());
        if (value.getAgentId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getAgentId());
        }
        // The three counters are ints, and bindLong widens them without loss.
        stmt.bindLong(4, value.getAttachmentCount());
        stmt.bindLong(5, value.getMessagesCount());
        stmt.bindLong(6, value.getUnreadMessages());
        // Each timestamp is converted to text first. Whether NULL is bound depends on the
        // converter's output, not on the OffsetDateTime passed in.
        final String _tmp;
        _tmp = __dateTimeConverter.toDateString(value.getCreatedAt());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __dateTimeConverter.toDateString(value.getUpdatedAt());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = __dateTimeConverter.toDateString(value.getEndedAt());
        if (_tmp_2 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_2);
        }
        if (value.getPusherPresence() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPusherPresence());
        }
        if (value.getPusherPrivate() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getPusherPrivate());
        }
      }
    };
    // Sets all eleven columns, including id, on the row matched by the twelfth placeholder. The OR
    // REPLACE conflict clause makes a collision with a unique key remove the other row instead of
    // failing.
    this.__updateAdapterOfChatEntity = new EntityDeletionOrUpdateAdapter<com.melvinia.beacon.internal.chat.data.local.db.ChatEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `Chat` SET `id` = ?,`customer_id` = ?,`agent_id` = ?,`attachmentCount` = ?,`messagesCount` = ?,`unreadMessages` = ?,`created_at` = ?,`updated_at` = ?,`ended_at` = ?,`pusherPresence` = ?,`pusherPrivate` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, com.melvinia.beacon.internal.chat.data.local.db.ChatEntity value) {
        if (value.getChatId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getChatId());
        }
        stmt.bindLong(2, value.getCustomerId());
        if (value.getAgentId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getAgentId());
        }
        stmt.bindLong(4, value.getAttachmentCount());
        stmt.bindLong(5, value.getMessagesCount());
        stmt.bindLong(6, value.getUnreadMessages());
        final String _tmp;
        _tmp = __dateTimeConverter.toDateString(value.getCreatedAt());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __dateTimeConverter.toDateString(value.getUpdatedAt());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = __dateTimeConverter.toDateString(value.getEndedAt());
        if (_tmp_2 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_2);
        }
        if (value.getPusherPresence() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPusherPresence());
        }
        if (value.getPusherPrivate() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getPusherPrivate());
        }
        // The WHERE key reuses chatId, so SET id and WHERE id always receive the same value. An
        // update through this adapter therefore rewrites the entity's own row and never changes
        // its id.
        if (value.getChatId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getChatId());
        }
      }
    };
    this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Chat SET messagesCount=? WHERE id=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateAgentId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Chat SET agent_id=? WHERE id=?";
        return _query;
      }
    };
  }

  @Override
  public void insert(ChatEntity envelope) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfChatEntity.insert(envelope);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ChatEntity findById(String chatId) {
    final String _sql = "select * from Chat where id = ?";
    // Takes a pooled query object sized for one argument. It is handed back with release in the
    // finally block, after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null chatId binds NULL, and id = NULL matches no row, so the method then returns null.
    if (chatId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chatId);
    }
    __db.assertNotSuspendingTransaction();
    // false asks DBUtil not to copy the cursor into memory, and null means no cancellation signal.
    // The cursor stays open until the finally block.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so select * still maps correctly if the column order
      // changes. A missing column throws IllegalArgumentException.
      final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_id");
      final int _cursorIndexOfAgentId = CursorUtil.getColumnIndexOrThrow(_cursor, "agent_id");
      final int _cursorIndexOfAttachmentCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentCount");
      final int _cursorIndexOfMessagesCount = CursorUtil.getColumnIndexOrThrow(_cursor, "messagesCount");
      final int _cursorIndexOfUnreadMessages = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadMessages");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfEndedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ended_at");
      final int _cursorIndexOfPusherPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pusherPresence");
      final int _cursorIndexOfPusherPrivate = CursorUtil.getColumnIndexOrThrow(_cursor, "pusherPrivate");
      final ChatEntity _result;
      // Only the first row is read. Since id is the primary key, at most one row can match, and an
      // empty cursor yields null.
      if(_cursor.moveToFirst()) {
        final String _tmpChatId;
        _tmpChatId = _cursor.getString(_cursorIndexOfChatId);
        final long _tmpCustomerId;
        _tmpCustomerId = _cursor.getLong(_cursorIndexOfCustomerId);
        final Long _tmpAgentId;
        // agent_id is tested for NULL explicitly because getLong on a NULL column can return 0,
        // which could not be told apart from agent id 0.
        if (_cursor.isNull(_cursorIndexOfAgentId)) {
          _tmpAgentId = null;
        } else {
          _tmpAgentId = _cursor.getLong(_cursorIndexOfAgentId);
        }
        final int _tmpAttachmentCount;
        _tmpAttachmentCount = _cursor.getInt(_cursorIndexOfAttachmentCount);
        final int _tmpMessagesCount;
        _tmpMessagesCount = _cursor.getInt(_cursorIndexOfMessagesCount);
        final int _tmpUnreadMessages;
        _tmpUnreadMessages = _cursor.getInt(_cursorIndexOfUnreadMessages);
        // Timestamp text is read with getString, which yields null for a NULL column, and the
        // converter rebuilds the OffsetDateTime from it.
        final OffsetDateTime _tmpCreatedAt;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfCreatedAt);
        _tmpCreatedAt = __dateTimeConverter.fromDateString(_tmp);
        final OffsetDateTime _tmpUpdatedAt;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfUpdatedAt);
        _tmpUpdatedAt = __dateTimeConverter.fromDateString(_tmp_1);
        final OffsetDateTime _tmpEndedAt;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfEndedAt);
        _tmpEndedAt = __dateTimeConverter.fromDateString(_tmp_2);
        final String _tmpPusherPresence;
        _tmpPusherPresence = _cursor.getString(_cursorIndexOfPusherPresence);
        final String _tmpPusherPrivate;
        _tmpPusherPrivate = _cursor.getString(_cursorIndexOfPusherPrivate);
        // The constructor rejects a null id, createdAt, pusherPresence or pusherPrivate, so a row
        // with NULL in any of those columns makes this call throw.
        _result = new ChatEntity(_tmpChatId,_tmpCustomerId,_tmpAgentId,_tmpAttachmentCount,_tmpMessagesCount,_tmpUnreadMessages,_tmpCreatedAt,_tmpUpdatedAt,_tmpEndedAt,_tmpPusherPresence,_tmpPusherPrivate);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void update(ChatEntity envelope) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the entity into the update statement and runs it. If no row has this id,
      // nothing changes and no row is inserted.
      __updateAdapterOfChatEntity.handle(envelope);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAgentId(long agentId, String chatId) {
    // Binds the agent id first and the chat id second, following the SET-then-WHERE order of the
    // statement. The statement is borrowed from the shared cache and released after the
    // transaction ends.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAgentId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, agentId);
    _argIndex = 2;
    if (chatId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, chatId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateAgentId.release(_stmt);
    }
  }
}
