package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.chat.data.local.db.ChatAttachmentDB
import com.melvinia.beacon.internal.chat.data.local.db.ChatEntity
import com.melvinia.beacon.internal.chat.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.chat.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.chat.data.local.db.UnfurledMediaDB
import com.melvinia.beacon.internal.chat.data.local.db.UserDB
import com.melvinia.beacon.internal.chat.extensions.formatToApi
import com.melvinia.beacon.internal.chat.extensions.parseToOffsetDateTime
import com.melvinia.beacon.internal.ui.extensions.isImage

internal class Mapper {

    fun mapToDb(event: ChatEventApi, status: ChatEventStatus = ChatEventStatus.received): ChatEventDB {
        return ChatEventDB(
            id = event.id,
            body = event.body,
            createdAt = event.createdAt.parseToOffsetDateTime(),
            type = event.type,
            status = status,
            authorID = event.author?.id
        )
    }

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


    fun mapToDb(author: UserApi): UserDB {
        return UserDB(
            id = author.id ?: missingAuthorId(),
            type = author.type,
            displayName = author.displayName,
            initials = author.initials,
            photo = author.photo
        )
    }

    fun mapToUi(
        previous: ChatEventDao.EventFull?,
        next: ChatEventDao.EventFull?,
        eventFull: ChatEventDao.EventFull
    ): List<ChatItemUi> {
        val uiList = mutableListOf<ChatItemUi>()
        val currentEvent = eventFull.event
        val previousEvent = previous?.event
        val currentAuthor = eventFull.author
        val bodyHasText = shouldAddChatEvent(currentEvent)
        // Compares authors of neighbouring events; a null previous or next gives false, so the
        // first and last events never join a group.
        val isInSameGroup = (previous?.author == currentAuthor)
        val isTheLastInTheSameGroup = (next?.author == currentAuthor)
        val isAnEventLine = previousEvent?.type == ChatEventType.lineItem

        val authorUi = mapToUi(currentAuthor)

        val attachments = createAttachments(
            eventFull = eventFull,
            status = currentEvent.status,
            author = authorUi,
            hasBody = bodyHasText,
            groupStartsHere = isInSameGroup,
            nextIsInGroup = isTheLastInTheSameGroup
        )

        val unfurledMedia = createUnfurledMedia(
            eventFull = eventFull,
            status = currentEvent.status,
            author = authorUi
        )

        // Typing indicators are shown even with an empty body; other events with no text show only
        // their media.
        if (bodyHasText || currentEvent.type == ChatEventType.isTypingMessage) {
            uiList += ChatEventUi(
                id = currentEvent.id,
                type = currentEvent.type,
                status = currentEvent.status,
                body = currentEvent.body ?: "",
                groupStartsHere = isInSameGroup,
                groupEndsHere = isTheLastInTheSameGroup,
                previousIsEvent = isAnEventLine,
                author = authorUi,
                createdAt = currentEvent.createdAt.formatToApi(),
                isUpdatingTypingEvent = currentEvent.isUpdatingTypingEvent
            )
        }

        uiList.addAll(attachments)
        uiList.addAll(unfurledMedia)

        return uiList
    }

    private fun createAttachments(
        eventFull: ChatEventDao.EventFull,
        status: ChatEventStatus,
        author: AuthorUi,
        hasBody: Boolean,
        groupStartsHere: Boolean,
        nextIsInGroup: Boolean
    ): List<ChatMediaUi> {
        val attachments = eventFull.attachments
        val attachmentsUi = mutableListOf<ChatMediaUi>()

        // Attachments are dropped for any status other than received, sent or failed.
        attachments.forEachIndexed { index, it ->
            if (shouldIncludeAttachment(status)) {
                // Only the first attachment of an event with no body, not grouped with the
                // previous event, displays the tail, so groupStartsHere is passed as its negation.
                val isInFirstPositionAndDoesNotHaveBody =
                    (!hasBody && !groupStartsHere && index == 0)
                val mustDisplayTail = isInFirstPositionAndDoesNotHaveBody
                val media = mapToUi(
                    eventId = eventFull.event.id,
                    status = status,
                    authorUi = author,
                    attachmentDB = it,
                    groupStartsHere = !mustDisplayTail,
                    groupEndsHere = nextIsInGroup
                )
                attachmentsUi += media
            }
        }

        return attachmentsUi
    }

    private fun createUnfurledMedia(
        eventFull: ChatEventDao.EventFull,
        status: ChatEventStatus,
        author: AuthorUi
    ): List<ChatItemUi> {

        val unfurledMedia = eventFull.unfurledMedia
        return if (unfurledMedia.isNotEmpty()) {
            // Invalid entries are removed here, before mapping, so mapToUi never sees media
            // without a mime.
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
        // Needs a mime. With a non-null description, validity is whether it is non-empty; with a
        // null description, the mime must be an image.
        return mime != null && description?.isNotEmpty() ?: mime!!.isImage()
    }

    fun mapToDb(eventId: String, attachment: ChatAttachment): ChatAttachmentDB {
        return ChatAttachmentDB(
            eventId = eventId,
            attachmentId = attachment.id,
            name = attachment.name,
            url = attachment.url,
            size = attachment.size,
            mime = attachment.mime,
            thumbnailUrl = when {
                // Only the large thumbnail is kept; a thumbnail with only other sizes stores null.
                attachment.thumbnail_url?.large != null -> attachment.thumbnail_url.large
                else -> null
            },
            localUri = attachment.localUri
        )
    }

    fun mapToDb(eventId: String, unfurledMedia: UnfurledMedia): UnfurledMediaDB {
        return UnfurledMediaDB(
            id = eventId,
            url = unfurledMedia.url,
            type = unfurledMedia.type,
            title = unfurledMedia.title,
            description = unfurledMedia.description,
            thumbnailUrl = unfurledMedia.thumbnail_url,
            mime = unfurledMedia.mime,
            html = unfurledMedia.html
        )
    }

    fun mapToUi(
        eventId: String,
        status: ChatEventStatus,
        authorUi: AuthorUi,
        unfurledMediaDB: UnfurledMediaDB
    ): ChatItemUi {
        // A missing mime becomes an empty string, which is not an image, so the media falls
        // through to the unfurled card.
        val mime = unfurledMediaDB.mime ?: ""
        return when {
            // Images with a description render as an unfurled card so the text stays visible.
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

    private fun mapToChatMediaUi(
        eventId: String,
        mime: String,
        status: ChatEventStatus,
        author: AuthorUi,
        media: UnfurledMediaDB
    ): ChatMediaUi {
        return ChatMediaUi(
            id = media.hashString,
            eventId = eventId,
            status = status,
            author = author,
            name = media.title ?: "",
            url = media.url,
            size = 1,
            mime = mime,
            thumbnailUrl = media.thumbnailUrl,
            groupStartsHere = true,
            localUri = null
        )
    }

    private fun mapToUnfurledMediaUi(
        mime: String,
        status: ChatEventStatus,
        author: AuthorUi,
        media: UnfurledMediaDB
    ): ChatUnfurledMediaUi {
        return ChatUnfurledMediaUi(
            hashString = media.hashString,
            status = status,
            author = author,
            url = media.url ?: "",
            type = media.type ?: "",
            title = media.title ?: "",
            description = media.description ?: "",
            thumbnailUrl = media.thumbnailUrl ?: "",
            mime = mime,
            html = media.html ?: ""
        )
    }

    private fun shouldAddChatEvent(chatEvent: ChatEventDB): Boolean {
        return (chatEvent.body.isNullOrEmpty()).not()
    }

    private fun shouldIncludeAttachment(status: ChatEventStatus): Boolean {
        return when (status) {
            ChatEventStatus.received,
            ChatEventStatus.sent,
            ChatEventStatus.failed -> true
            else -> false
        }
    }

    fun mapToUi(
        eventId: String,
        status: ChatEventStatus,
        authorUi: AuthorUi,
        attachmentDB: ChatAttachmentDB,
        groupStartsHere: Boolean,
        groupEndsHere: Boolean
    ): ChatMediaUi {
        return ChatMediaUi(
            id = attachmentDB.attachmentId,
            eventId = eventId,
            status = status,
            name = attachmentDB.name ?: "",
            url = attachmentDB.url ?: "",
            size = attachmentDB.size ?: 1,
            mime = attachmentDB.mime ?: "",
            thumbnailUrl = attachmentDB.thumbnailUrl,
            groupStartsHere = groupStartsHere,
            groupEndsHere = groupEndsHere,
            author = authorUi,
            localUri = attachmentDB.localUri
        )
    }

    fun mapToApi(eventFull: ChatEventDao.EventFull): ChatEventApi {
        val chatEvent = eventFull.event
        val chatAuthor = eventFull.author
        val chatAttachments = eventFull.attachments.map { mapToApi(it) }

        return ChatEventApi(
            id = chatEvent.id,
            type = chatEvent.type,
            body = chatEvent.body ?: "",
            createdAt = chatEvent.createdAt.formatToApi(),
            author = mapToApi(chatAuthor),
            attachments = chatAttachments
        )
    }

    fun mapToApi(attachmentDB: ChatAttachmentDB): ChatAttachment {
        return ChatAttachment(
            id = attachmentDB.attachmentId,
            name = attachmentDB.name ?: "",
            url = attachmentDB.url ?: "",
            size = attachmentDB.size ?: 1,
            mime = attachmentDB.mime ?: "",
            thumbnail_url = ThumbnailUrl(regular = attachmentDB.thumbnailUrl ?: ""),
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

    fun mapToDb(chatEnvelopeApi: ChatEnvelopeApi): ChatEntity {
        return ChatEntity(
            id = chatEnvelopeApi.id,
            assigneeId = chatEnvelopeApi.customer.id ?: Long.MAX_VALUE,
            agentId = chatEnvelopeApi.agent?.id,
            createdAt = chatEnvelopeApi.createdAt.parseToOffsetDateTime(),
            updatedAt = chatEnvelopeApi.updatedAt?.let { it.parseToOffsetDateTime() },
            endedAt = null,
            socketChannel = chatEnvelopeApi.pusher[1] as String?,
            socketEvent = chatEnvelopeApi.pusher[0] as String?
        )
    }

}
