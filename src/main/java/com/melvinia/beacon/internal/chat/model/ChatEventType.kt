package com.melvinia.beacon.internal.chat.model

/** Kind of a chat event, as the chat API names it; stored by name in the Event table. */
enum class ChatEventType { message, isTypingMessage, lineItem, attachment, unfurledMedia }
