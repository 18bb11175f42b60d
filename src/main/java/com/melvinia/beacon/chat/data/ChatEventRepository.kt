package com.melvinia.beacon.chat.data

import com.melvinia.beacon.internal.chat.api.ChatApiClient
import com.melvinia.beacon.internal.chat.data.local.db.AttachmentDao
import com.melvinia.beacon.internal.chat.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.chat.data.local.db.UnfurledMediaDao
import com.melvinia.beacon.internal.chat.extensions.getDistinct
import com.melvinia.beacon.internal.chat.model.ChatAttachment
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.internal.chat.model.UnfurledMedia
import timber.log.Timber

/**
 * This repository is in charge of fetching and saving all the chat events.
 * It also works with the [UserRepository] to save author information
 */
internal class ChatEventRepository(
    private val chatApiClient: ChatApiClient,
    private val chatDatastore: ChatDatastore,
    private val eventDao: ChatEventDao,
    private val attachmentDao: AttachmentDao,
    private val unfurledMediaDao: UnfurledMediaDao,
    private val userRepository: UserRepository,
    private val mapper: Mapper,
    chatIdGenerator: IdProvider
) {

    /**
     * if the event API response contains attachments, save and refresh
     * the chat list
     */
    private fun saveAttachments(api: ChatEventApi) {
        api.attachments?.let { attachments ->
            if (attachments.isNotEmpty()) {
                saveAttachmentList(attachments, api.id)
            }
        }
    }

    /**
     * If the saved event has attachments then we save them here, also touching the event table to refresh the chat list
     */
    private fun saveAttachmentList(list: List<ChatAttachment>, eventId: String) {
        list.map { mapper.mapToDb(eventId, it) }
            .forEach { attachment -> attachmentDao.insert(attachment) }
        // Touching the event's last-modified value makes observers of the event list re-emit after
        // attachments change.
        eventDao.updateLastModified(eventId)
    }

    /**
     * Only [ChatEventStatus.toUpload] and [ChatEventStatus.failed] are
     * suitable to retry the upload
     */
    private fun isUploadable(status: ChatEventStatus) =
        status == ChatEventStatus.toUpload || status == ChatEventStatus.failed

    /**
     * if the event API response contains unfurledMedia, save and refresh
     * the chat list
     */
    private fun saveUnfurledMedia(api: ChatEventApi) {
        api.unfurledMedia?.let {
            if (it.isNotEmpty()) {
                Timber.d("saving unfurledMedia contains ${it.size}")
                saveUnfurledMediaList(it, api.id)
            }
        }
    }

    /**
     * If the saved event has unfurled media then we save them here, also touching the event table to refresh the chat list
     */
    private fun saveUnfurledMediaList(list: List<UnfurledMedia>, eventId: String) {
        val unfurledMediaList = list.map { mapper.mapToDb(eventId, it) }
        unfurledMediaList.forEach { attachment -> unfurledMediaDao.upsert(attachment) }
        eventDao.updateLastModified(eventId)
    }

    fun countMessages() = eventDao.countSendOrReceivedMessagesNotFromHelpbot()

    /**
     * Sets the event's author: its caller passes the chat user's id.
     */
    fun updateEventAuthorId(eventId: String, authorId: Long) = eventDao.updateAuthorId(eventId, authorId)

    /**
     * Add an event and upload if required
     */
    suspend fun addNewEvent(event: ChatEventApi, status: ChatEventStatus) {
        saveEvent(event, status)
        // Only toUpload and failed trigger an upload; other statuses are stored locally only.
        if (isUploadable(status)) {
            uploadEvent(event)
        }
    }

    /**
     * Try to upload an event, handling the failure case
     */
    suspend fun uploadEvent(api: ChatEventApi) {
        try {
            if (api.attachments?.isNotEmpty() == true) {
                // Only the first attachment is uploaded; the event then goes through the
                // attachment path instead of addMessage, so a body sent alongside attachments is
                // not posted by this call.
                uploadAttachment(api.id, api.attachments.first())
                return
            }

            chatApiClient.addMessage(chatDatastore.chatId, api.id, api.body)
            eventDao.updateStatus(api.id, ChatEventStatus.sent)
        } catch (t: Throwable) {
            // Any failure, including cancellation, leaves the event marked failed so retryUpload
            // can pick it up later; the error is still rethrown to the caller.
            eventDao.updateStatus(api.id, ChatEventStatus.failed)
            throw t
        }
    }

    /**
     * Upload a file, if successful delete event and attachment, save and link a new attachment
     */
    internal suspend fun uploadAttachment(eventId: String, attachment: ChatAttachment) {
        // The server response is the new event that replaces the local one, so the old attachment
        // row and event row are only deleted after this call succeeds. If it throws, the local
        // event stays in place for uploadEvent to mark failed.
        val uploadedEvent =
            chatApiClient.addAttachments(chatDatastore.chatId, attachment)
        attachmentDao.deleteById(attachment.id)
        eventDao.deleteById(eventId)

        // Saved as sent under the id returned by the server, which also stores its attachments
        // through saveEvent.
        saveEvent(uploadedEvent, ChatEventStatus.sent)

        // The server copy does not carry the file's local location, so the local uri is copied
        // onto the new attachment row to keep the file reachable without downloading it.
        uploadedEvent.attachments?.first()?.let {
            attachmentDao.updateLocalUri(it.id, attachment.localUri)
        }
    }

    /**
     * Retrieve event information by id and save it
     */
    suspend fun fetchAndSaveEvent(eventId: String) {
        val event = chatApiClient.getChatEvent(eventId)
        saveEvent(event, ChatEventStatus.received)
    }

    suspend fun fetchAllEvents(): List<ChatEventApi> = chatApiClient.getChatEvents().orEmpty()

    fun saveEvent(event: ChatEventApi, status: ChatEventStatus) {
        // save author
        event.author?.let { userRepository.saveUser(it) }

        // save event
        val eventDb = mapper.mapToDb(event, status)

        // Upsert lets the same event arrive again, from fetch or push, without creating
        // duplicates.
        eventDao.upsert(eventDb)

        // Save any pending media
        event.takeIf { !it.isTypingEvent() }?.apply {
            saveAttachments(this)
            saveUnfurledMedia(this)
        }
    }

    fun replaceEvent(event: ChatEventApi, status: ChatEventStatus, oldId: String) {
        val eventDb = mapper.mapToDb(event, status)
        // Rewrites the row keyed by oldId in place with the new id and content, replacing a
        // placeholder without deleting and inserting.
        eventDao.updateIsTypingEvent(eventDb.id, eventDb.body, eventDb.createdAt, eventDb.type, eventDb.status, oldId)

        // Save any pending media
        saveAttachments(event)
    }

    fun deleteEvent(id: String) {
        eventDao.deleteById(id)
    }

    suspend fun retryUpload(id: String) {
        // Rebuilds the API model from the stored row so the retry follows the same path as a first
        // upload.
        val event = eventDao.findWithAuthor(id)
        uploadEvent(mapper.mapToApi(event!!))
    }

    suspend fun syncEvents() {
        chatApiClient.sendBeaconClosedEvent()
    }

    fun clearEvents() {
        eventDao.deleteAll()
    }

    /**
     * use to verify if an event has already been saved
     */
    fun hasEvent(id: String) = eventDao.countById(id) > 0

    /**
     * Events that are stored that will be uploaded to the server once the chat session has been created
     * @return list of events that are awaiting on chat session creation
     */
    fun getWaitingChatCreationEvents() = eventDao.listByStatus(ChatEventStatus.waitingChatCreation)

    /**
     * Returns null when no subject event is stored.
     */
    fun getSubjectEvent() = eventDao.listByStatus(ChatEventStatus.subject).firstOrNull()

    /**
     * Stream of all the [ChatEventDao.EventFull] created for the current chat
     */
    fun observeEvents() = eventDao.listWithAuthors().getDistinct()
}
