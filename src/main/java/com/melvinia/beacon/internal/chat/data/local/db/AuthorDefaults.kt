/*
 * Builds the two placeholder author rows that the chat database seeds: a customer author and a
 * system author, whose 1L matches the system author id the event DAO excludes from its message
 * count.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import com.melvinia.beacon.internal.chat.model.AuthorType

class AuthorDefaults {

  companion object Factory {
    fun placeholderCustomer(): UserDB {
      return UserDB(
        Long.MAX_VALUE,
        AuthorType.customer,
        null, "PH", ""
      )
    }

    fun placeholderSystem(): UserDB {
      return UserDB(
        1L,
        AuthorType.system,
        null, "HB", ""
      )
    }

  }
}
