/*
 * Converts chat data between API models, database rows and UI list items. The mapToDb overloads
 * turn incoming events, users, attachments, unfurled media and chat envelopes into rows, and
 * mapToApi turns stored events back into API form. The three-argument mapToUi expands one stored
 * event into a text bubble followed by attachment and unfurled-media items, using its neighbours
 * to decide grouping. The mapper holds no state, so its calls can come in any order.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.chat.data.local.db.AuthorDefaults
import com.melvinia.beacon.internal.chat.data.local.db.AttachmentEntity
import com.melvinia.beacon.internal.chat.data.local.db.ChatEntity
import com.melvinia.beacon.internal.chat.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.chat.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.chat.data.local.db.UnfurledMediaDB
import com.melvinia.beacon.internal.chat.data.local.db.UserDB
import com.melvinia.beacon.internal.chat.extensions.formatToApi
import com.melvinia.beacon.internal.chat.extensions.nowUTC
import com.melvinia.beacon.internal.chat.extensions.parseToOffsetDateTime
import com.melvinia.beacon.internal.ui.extensions.isImage

/**
 * Has no fields, so one instance can be shared.
 */
internal class Mapper {

    /**
     * Keeps only the author's id and parses createdAt to an OffsetDateTime. The current UTC time
     * fills the next slot, and status defaults to received.
     */
    fun mapToDb(event: ChatEventApi, status: ChatEventStatus = ChatEventStatus.received): ChatEventDB {
        return ChatEventDB(
            event.id,
            event.body,
            event.createdAt.parseToOffsetDateTime(),
            nowUTC(),
            status,
            event.type,
            event.author?.id,
            false
        )
    }

    /**
     * Both user overloads copy the same five fields, so API and database authors render alike.
     */
    fun mapToUi(user: UserApi): AuthorUi {
        return AuthorUi(
            id = user.id,
            type = user.type,
            displayName = user.displayName,
            initials = user.initials,
            photo = user.photo
        )
    }

    fun mapToUi(user: UserDB): AuthorUi {
        return AuthorUi(
            id = user.id,
            type = user.type,
            displayName = user.displayName,
            initials = user.initials,
            photo = user.photo
        )
    }


    /**
     * Throws IllegalArgumentException through missingAuthorId when the API user has no id.
     */
    fun mapToDb(author: UserApi): UserDB {
        return UserDB(
            author.id ?: missingAuthorId(),
            author.type,
            author.displayName,
            author.initials,
            author.photo
        )
    }

    /**
     * Builds list items in a fixed order: the bubble, then the kept attachments, then the valid
     * unfurled media. previous and next are null at the list ends and only affect grouping. An
     * event whose body is empty, that is not a typing message and has nothing else to show yields
     * an empty list.
     */
    fun mapToUi(
        previous: ChatEventDao.EventFull?,
        next: ChatEventDao.EventFull?,
        eventFull: ChatEventDao.EventFull
    ): List<ChatItemUi> {
        val uiList = mutableListOf<ChatItemUi>()
        val currentEvent = eventFull.event
        val previousEvent = previous?.event
        // An event stored without an author is shown as the system's.
        val currentAuthor = eventFull.author ?: AuthorDefaults.placeholderSystem()
        val bodyHasText = shouldAddChatEvent(currentEvent)
        // A missing neighbour gives null, which never equals the non-null currentAuthor, so an
        // event at either end is never grouped on that side.
        val isPreviousInSameGroup = (previous?.author == currentAuthor)
        val isNextInSameGroup = (next?.author == currentAuthor)
        val isAnEventLine = previousEvent?.type == ChatEventType.lineItem

        val authorUi = mapToUi(currentAuthor)

        val attachments = createAttachments(
            eventFull = eventFull,
            status = currentEvent.status,
            author = authorUi,
            hasBody = bodyHasText,
            previousIsInGroup = isPreviousInSameGroup,
            nextIsInGroup = isNextInSameGroup
        )

        val unfurledMedia = createUnfurledMedia(
            eventFull = eventFull,
            status = currentEvent.status,
            author = authorUi
        )

        // A typing event gets a bubble even without a body, and its null body becomes an empty
        // string.
        if (bodyHasText || currentEvent.type == ChatEventType.isTypingMessage) {
            uiList += ChatEventUi(
                eventId = currentEvent.id,
                eventType = currentEvent.type,
                eventStatus = currentEvent.status,
                body = currentEvent.body ?: "",
                eventIsPreviousMessageFromSameAuthor = isPreviousInSameGroup,
                eventIsNextMessageFromSameAuthor = isNextInSameGroup,
                isPreviousMessageLineItem = isAnEventLine,
                eventAuthor = authorUi,
                createdAt = currentEvent.createdAt.formatToApi(),
                eventIsUpdatingATypingMessage = currentEvent.isUpdatingATypingEvent
            )
        }

        uiList.addAll(attachments)
        uiList.addAll(unfurledMedia)

        return uiList
    }

    /**
     * The status check uses the event's own status, so every attachment is kept or none is.
     */
    private fun createAttachments(
        eventFull: ChatEventDao.EventFull,
        status: ChatEventStatus,
        author: AuthorUi,
        hasBody: Boolean,
        previousIsInGroup: Boolean,
        nextIsInGroup: Boolean
    ): List<ChatMediaUi> {
        val attachments = eventFull.attachments
        val attachmentsUi = mutableListOf<ChatMediaUi>()

        attachments.forEachIndexed { index, attachment ->
            if (shouldIncludeAttachment(status)) {
                // Only the first attachment of an event with no body, not grouped with the previous
                // event, displays the tail, so isPreviousFromSameAuthor is passed as its negation.
                val mustDisplayTail =
                    (!hasBody && !previousIsInGroup && index == 0)
                // Example: an event with no body, a different author before it and two attachments
                // gives index 0 isPreviousFromSameAuthor false and index 1 true.
                val media = mapToUi(
                    eventId = eventFull.event.id,
                    status = status,
                    authorUi = author,
                    attachmentDB = attachment,
                    isPreviousFromSameAuthor = !mustDisplayTail,
                    isNextFromSameAuthor = nextIsInGroup
                )
                attachmentsUi += media
            }
        }

        return attachmentsUi
    }

    /**
     * Unlike attachments, unfurled media is not filtered by status; only entries failing
     * isValidUnfurledMedia are dropped.
     */
    private fun createUnfurledMedia(
        eventFull: ChatEventDao.EventFull,
        status: ChatEventStatus,
        author: AuthorUi
    ): List<ChatItemUi> {

        val unfurledMedia = eventFull.unfurledMedia
        return if (unfurledMedia.isNotEmpty()) {
            val unfurledMediaClean = unfurledMedia
                .filter { it.isValidUnfurledMedia() }

            unfurledMediaClean.map { media ->
                mapToUi(eventFull.event.id, status, author, media)
            }
        } else {
            emptyList()
        }
    }

    private fun UnfurledMediaDB.isValidUnfurledMedia(): Boolean {
        // Elvis binds tighter than &&, so this reads mime != null && (description?.isNotEmpty() ?:
        // mime.isImage()), and the !! runs only after the null check. Example: an image mime with
        // a null description passes, while an empty description fails whatever the mime is.
        return mime != null && description?.isNotEmpty() ?: mime!!.isImage()
    }

    fun mapToDb(eventId: String, attachment: ChatAttachment): AttachmentEntity {
        return AttachmentEntity(
            eventId = eventId,
            attachmentId = attachment.id,
            name = attachment.name,
            url = attachment.url,
            size = attachment.size,
            mime = attachment.mime,
            thumbnailUrl = when {
                // Only the large thumbnail is stored; it is null when the thumbnail or its large
                // URL is missing.
                attachment.thumbnail_url?.large != null -> attachment.thumbnail_url.large
                else -> null
            },
            localUri = attachment.localUri
        )
    }

    fun mapToDb(eventId: String, unfurledMedia: UnfurledMedia): UnfurledMediaDB {
        return UnfurledMediaDB(
            eventId,
            unfurledMedia.url,
            unfurledMedia.type,
            unfurledMedia.title,
            unfurledMedia.description,
            unfurledMedia.thumbnail_url,
            unfurledMedia.mime,
            unfurledMedia.html
        )
    }

    /**
     * A mime for which isImage is true, with a null or empty description, becomes a ChatMediaUi
     * shown like an attachment; anything else becomes a ChatUnfurledMediaUi card. Example: an
     * image with the description "Photo" renders as a card.
     */
    fun mapToUi(
        eventId: String,
        status: ChatEventStatus,
        authorUi: AuthorUi,
        unfurledMediaDB: UnfurledMediaDB
    ): ChatItemUi {
        val mime = unfurledMediaDB.mime ?: ""
        return when {
            shouldRenderAsImage(mime, unfurledMediaDB.description) -> mapToChatMediaUi(
                eventId = eventId,
                mime = mime,
                status = status,
                author = authorUi,
                media = unfurledMediaDB
            )
            else -> mapToUnfurledMediaUi(
                mime = mime,
                status = status,
                author = authorUi,
                media = unfurledMediaDB
            )
        }
    }

    private fun shouldRenderAsImage(mime: String, description: String?): Boolean {
        return mime.isImage() && (description == null || description.isEmpty())
    }

    /**
     * The id comes from hashString and size is fixed at 1.
     * attachmentIsPreviousMessageFromSameAuthor is always true, so these items never take the
     * tail.
     */
    private fun mapToChatMediaUi(
        eventId: String,
        mime: String,
        status: ChatEventStatus,
        author: AuthorUi,
        media: UnfurledMediaDB
    ): ChatMediaUi {
        return ChatMediaUi(
            attachmentId = media.hashString,
            eventId = eventId,
            attachmentStatus = status,
            attachmentAuthorUi = author,
            name = media.title ?: "",
            url = media.url,
            size = 1,
            mime = mime,
            thumbnail_url = media.thumbnailUrl,
            attachmentIsPreviousMessageFromSameAuthor = true,
            localUri = null
        )
    }

    /**
     * Every nullable field becomes an empty string, so the card never receives null.
     */
    private fun mapToUnfurledMediaUi(
        mime: String,
        status: ChatEventStatus,
        author: AuthorUi,
        media: UnfurledMediaDB
    ): ChatUnfurledMediaUi {
        return ChatUnfurledMediaUi(
            unfurledMediaId = media.hashString,
            unfurledMediaStatus = status,
            unfurledMediaAuthorUi = author,
            url = media.url ?: "",
            unfurlMediaType = media.type ?: "",
            title = media.title ?: "",
            description = media.description ?: "",
            thumbnailUrl = media.thumbnailUrl ?: "",
            mime = mime,
            html = media.html ?: ""
        )
    }

    /**
     * True for any body with at least one character, whitespace included.
     */
    private fun shouldAddChatEvent(chatEvent: ChatEventDB): Boolean {
        return (chatEvent.body.isNullOrEmpty()).not()
    }

    /**
     * Any other status hides the event's attachments.
     */
    private fun shouldIncludeAttachment(status: ChatEventStatus): Boolean {
        return when (status) {
            ChatEventStatus.received,
            ChatEventStatus.sent,
            ChatEventStatus.failed -> true
            else -> false
        }
    }

    /**
     * A missing name, url or mime becomes an empty string and a missing size becomes 1. The
     * grouping flags are passed through unchanged, so the tail rule is already settled by the
     * caller.
     */
    fun mapToUi(
        eventId: String,
        status: ChatEventStatus,
        authorUi: AuthorUi,
        attachmentDB: AttachmentEntity,
        isPreviousFromSameAuthor: Boolean,
        isNextFromSameAuthor: Boolean
    ): ChatMediaUi {
        return ChatMediaUi(
            attachmentId = attachmentDB.attachmentId,
            eventId = eventId,
            attachmentStatus = status,
            name = attachmentDB.name ?: "",
            url = attachmentDB.url ?: "",
            size = attachmentDB.size ?: 1,
            mime = attachmentDB.mime ?: "",
            thumbnail_url = attachmentDB.thumbnailUrl,
            attachmentIsPreviousMessageFromSameAuthor = isPreviousFromSameAuthor,
            attachmentIsNextMessageFromSameAuthor = isNextFromSameAuthor,
            attachmentAuthorUi = authorUi,
            localUri = attachmentDB.localUri
        )
    }

    /**
     * Reverses mapToDb: a null body is sent as an empty string, createdAt is formatted back to the
     * API string, and the author stays null when none was stored.
     */
    fun mapToApi(eventFull: ChatEventDao.EventFull): ChatEventApi {
        val chatEvent = eventFull.event
        val chatAuthor = eventFull.author
        val chatAttachments = eventFull.attachments.map { mapToApi(it) }

        return ChatEventApi(
            id = chatEvent.id,
            type = chatEvent.type,
            body = chatEvent.body ?: "",
            createdAt = chatEvent.createdAt.formatToApi(),
            author = chatAuthor?.let { mapToApi(it) },
            attachments = chatAttachments
        )
    }

    /**
     * A missing thumbnail is sent as a ThumbnailUrl whose large value is an empty string rather
     * than as null.
     */
    fun mapToApi(attachmentDB: AttachmentEntity): ChatAttachment {
        return ChatAttachment(
            id = attachmentDB.attachmentId,
            name = attachmentDB.name ?: "",
            url = attachmentDB.url ?: "",
            size = attachmentDB.size ?: 1,
            mime = attachmentDB.mime ?: "",
            thumbnail_url = ThumbnailUrl(large = attachmentDB.thumbnailUrl ?: ""),
            localUri = attachmentDB.localUri
        )
    }

    fun mapToApi(user: UserDB): UserApi {
        return UserApi(
            id = user.id,
            type = user.type,
            displayName = user.displayName,
            initials = user.initials,
            photo = user.photo
        )
    }

    /**
     * A customer without an id is stored as Long.MAX_VALUE, and three numeric fields start at 0.
     * updatedAt is parsed only when present, and the first two pusher entries fill the last two
     * fields.
     */
    fun mapToDb(chatEnvelopeApi: ChatEnvelopeApi): ChatEntity {
        return ChatEntity(
            chatEnvelopeApi.id,
            chatEnvelopeApi.customer.id ?: Long.MAX_VALUE,
            chatEnvelopeApi.agent?.id,
            0, 0, 0,
            chatEnvelopeApi.createdAt.parseToOffsetDateTime(),
            chatEnvelopeApi.updatedAt?.let { it.parseToOffsetDateTime() },
            null,
            chatEnvelopeApi.pusher[0],
            chatEnvelopeApi.pusher[1]
        )
    }

}

/** An author from the API must carry an id to be stored. */
private fun missingAuthorId(): Long = throw IllegalArgumentException("Author has no id")
