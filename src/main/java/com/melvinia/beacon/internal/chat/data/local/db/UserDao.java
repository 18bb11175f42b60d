package com.melvinia.beacon.internal.chat.data.local.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface UserDao {

  /**
   * A conflict strategy of 1 is REPLACE, which matches the INSERT OR REPLACE in the
   * implementation. Re-inserting a user overwrites its row.
   */
  @Insert(onConflict = 1)
  long insert(UserDB userDB);

  @Query("select * from user where id = :id")
  UserDB findById(long id);

  @Insert(onConflict = 1)
  void insertAll(List<UserDB> list);
}
