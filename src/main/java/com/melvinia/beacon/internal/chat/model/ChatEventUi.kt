/*
 * Holds one chat event for display and passes its id, type, status, author and neighbour flags up
 * to ChatItemUi, so list code can handle it like any other item.
 */
package com.melvinia.beacon.internal.chat.model

/**
 * Only body, createdAt and isPreviousMessageLineItem stay on this class, and areContentsTheSame
 * ignores all three, so a change in body alone still counts as the same contents.
 */
internal data class ChatEventUi(
    val eventId: String,
    val eventType: ChatEventType,
    val eventStatus: ChatEventStatus,
    val body: String,
    val createdAt: String,
    val eventIsPreviousMessageFromSameAuthor: Boolean = false,
    val eventIsNextMessageFromSameAuthor: Boolean = false,
    val isPreviousMessageLineItem: Boolean = false,
    val eventAuthor: AuthorUi,
    val eventIsUpdatingATypingMessage: Boolean = false
) : ChatItemUi(
    id = eventId,
    type = eventType,
    status = eventStatus,
    author = eventAuthor,
    isUpdatingATypingMessage = eventIsUpdatingATypingMessage,
    isPreviousMessageFromSameAuthor = eventIsPreviousMessageFromSameAuthor,
    isNextMessageFromSameAuthor = eventIsNextMessageFromSameAuthor
)
