/*
 * Declares the Room operations on the Chat table: a replacing insert, a lookup by id that may
 * return null, setting only agent_id for one chat, and a whole-row update keyed by id.
 */
package com.melvinia.beacon.internal.chat.data.local.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

@Dao
public interface ChatDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE) void insert(ChatEntity envelope);

    @Query("select * from Chat where id = :chatId") ChatEntity findById(String chatId);

    @Query("UPDATE Chat SET agent_id=:agentId WHERE id=:chatId")
    void updateAgentId(long agentId, String chatId);

    @Update(onConflict = OnConflictStrategy.REPLACE) void update(ChatEntity envelope);
}
