/*
 * Serves as the base for chat list items, holding the fields that events and attachments share
 * along with two checks on them.
 */
package com.melvinia.beacon.internal.chat.model

internal open class ChatItemUi(
    val id: String,
    val type: ChatEventType,
    val status: ChatEventStatus,
    val author: AuthorUi,
    val isUpdatingATypingMessage: Boolean = false,
    val isPreviousMessageFromSameAuthor: Boolean = false,
    val isNextMessageFromSameAuthor: Boolean = false
) {

    /**
     * Compares only id, status, author id and the next-author flag, so a change in type, typing
     * update or previous-author flag alone still counts as the same contents.
     */
    fun areContentsTheSame(other: ChatItemUi): Boolean =
        id == other.id &&
                status == other.status &&
                author.id == other.author.id &&
                other.isNextMessageFromSameAuthor == isNextMessageFromSameAuthor

    fun isAgentTypingEvent(): Boolean = type == ChatEventType.isTypingMessage
}
