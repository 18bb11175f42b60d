/*
 * Lists the server calls the UI makes: conversations and their threads, article search and
 * suggestions, attachments, customer status, custom fields, agents, config, push registration and
 * a session token. Only the two downloads are plain functions; every other call suspends. The two
 * downloads hand their outcome to an ApiCallback.
 */
package com.melvinia.beacon.internal.ui.api

import com.melvinia.beacon.action.model.AttachmentFile
import com.melvinia.beacon.action.model.FormFieldValues
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.BeaconConversation
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.ui.model.TimelineEvent
import com.melvinia.beacon.model.BeaconUser

/**
 * Contract for the Beacon API calls made by the UI.
 */
internal interface BeaconUiApi {
   /**
    * Each suspending call returns the typed result of its request, or throws its failure.
    */
   suspend fun getConversations(page: Int): BeaconConversationsApi

   /**
    * text may be null; page picks which page of results comes back.
    */
   suspend fun searchArticles(text: String?, page: Int): BeaconArticleSearchApi

   /**
    * Returns a String, the same type sendReply takes its attachments as.
    */
   suspend fun uploadAttachment(attachmentFile: AttachmentFile): String

   /**
    * Sends the form values, custom field values, timeline events and string attributes together in
    * one request and returns a String.
    */
   suspend fun startConversation(
      formFieldValues: FormFieldValues,
      customFieldValues: List<BeaconCustomFieldValue>,
      timelineEvents: List<TimelineEvent>,
      attributes: Map<String, String>
   ): String

   suspend fun sendReply(conversationId: String, text: String, attachmentIds: List<String>)

   suspend fun getCustomerStatus(user: BeaconUser): BeaconCustomerStatus

   suspend fun getArticle(articleId: String): BeaconArticle

   suspend fun getArticleSuggestions(): List<BeaconArticleSuggestion>

   /**
    * Unlike the suspending calls, downloads report through the callback instead of a returned
    * result.
    */
   fun downloadAttachment(attachmentUrl: String, callback: ApiCallback)

   /**
    * Like downloadAttachment, but for one attachment of a conversation's thread.
    */
   fun downloadThreadAttachment(conversationId: String, attachmentId: String, callback: ApiCallback)

   /**
    * Pages through one conversation's threads, picked by conversationId.
    */
   suspend fun getConversationThreads(conversationId: String, page: Int): BeaconConversationThreadsApi

   /**
    * The Boolean is the server's answer to the subscription, not a thrown failure.
    */
   suspend fun subscribeToConversation(conversationId: String): Boolean

   suspend fun getCustomFields(): List<BeaconCustomField>

   suspend fun getConversation(conversationId: String): BeaconConversation

   /**
    * Only the number of conversations, without fetching their pages.
    */
   suspend fun getConversationsCount(): Int

   suspend fun registerPushToken(token: String): Boolean

   suspend fun getConfig(): BeaconConfig

   /**
    * name may be null.
    */
   suspend fun getSessionToken(name: String?): String

   suspend fun getAgents(): List<BeaconAgent>
}
