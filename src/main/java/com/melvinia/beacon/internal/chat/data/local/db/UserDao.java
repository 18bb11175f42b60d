package com.melvinia.beacon.internal.chat.data.local.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface UserDao {

  /**
   * REPLACE matches the INSERT OR REPLACE in the implementation. Re-inserting a user overwrites
   * its row.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  long insert(UserDB userDB);

  @Query("select * from user where id = :id")
  UserDB findById(long id);

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  void insertAll(List<UserDB> list);
}
