/*
 * Holds display data for an unfurled link preview, passing its id, status and author up to
 * ChatItemUi with the type fixed to unfurledMedia.
 */
package com.melvinia.beacon.internal.chat.model

internal data class ChatUnfurledMediaUi(
    val unfurledMediaId: String,
    val unfurledMediaStatus: ChatEventStatus,
    val unfurledMediaAuthorUi: AuthorUi,
    val url: String,
    val unfurlMediaType: String,
    val title: String,
    val description: String,
    val thumbnailUrl: String,
    val mime: String,
    val html: String
) : ChatItemUi(
    type = ChatEventType.unfurledMedia,
    status = unfurledMediaStatus,
    id = unfurledMediaId,
    author = unfurledMediaAuthorUi
)
