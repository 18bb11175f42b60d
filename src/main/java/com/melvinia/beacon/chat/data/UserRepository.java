/*
 * Stores and looks up chat users through the injected DAO. Incoming API user models pass through
 * the mapper and become database records before they are inserted. Lookups by numeric id return
 * the DAO's record as is. Both constructor arguments are checked and throw if null.
 */
package com.melvinia.beacon.chat.data;

import com.melvinia.beacon.internal.chat.data.local.db.UserDB;
import com.melvinia.beacon.internal.chat.data.local.db.UserDao;
import com.melvinia.beacon.internal.chat.model.Mapper;
import com.melvinia.beacon.internal.chat.model.UserApi;

import kotlin.jvm.internal.Intrinsics;

public final class UserRepository {
    private final UserDao userDao;
    private final Mapper mapper;

    public UserRepository(UserDao userDao, Mapper mapper) {
        Intrinsics.checkParameterIsNotNull(userDao, "userDao");
        Intrinsics.checkParameterIsNotNull(mapper, "mapper");
        this.userDao = userDao;
        this.mapper = mapper;
    }

    public final UserDB findUserById(long id) {
        return this.userDao.findById(id);
    }

    /**
     * Mapping runs before the insert, so this method hands the DAO only database-form records.
     */
    public final void saveUser(UserApi user) {
        Intrinsics.checkParameterIsNotNull(user, "user");
        this.userDao.insert(this.mapper.mapToDb(user));
    }
}
