package com.melvinia.beacon.internal.chat.model

/** Delivery state of a chat event; stored by name in the Event table. */
enum class ChatEventStatus { received, sent, failed, toUpload, localOnly, subject, waitingChatCreation }
