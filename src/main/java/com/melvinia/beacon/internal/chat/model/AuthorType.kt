package com.melvinia.beacon.internal.chat.model

/** Who wrote a chat event; stored by name in the User table. */
enum class AuthorType { agent, customer, system, unknown }
