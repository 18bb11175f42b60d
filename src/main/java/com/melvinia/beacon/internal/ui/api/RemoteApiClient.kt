package com.melvinia.beacon.internal.ui.api

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.action.model.AttachmentFile
import com.melvinia.beacon.action.model.FormFieldValues
import com.melvinia.beacon.internal.core.api.BeaconApiService
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionsApi
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.core.model.BeaconPushDevice
import com.melvinia.beacon.internal.core.model.BeaconPushToken
import com.melvinia.beacon.internal.ui.common.AttachmentHelper
import com.melvinia.beacon.internal.ui.common.cookies.SessionCookieHandler
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.BeaconAgentsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversation
import com.melvinia.beacon.internal.ui.model.BeaconConversationBody
import com.melvinia.beacon.internal.ui.model.BeaconConversationReplyBody
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsCountApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.BeaconCustomFieldApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomerBody
import com.melvinia.beacon.internal.ui.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.ui.model.BeaconCustomerStatusApi
import com.melvinia.beacon.internal.ui.model.TimelineEvent
import com.melvinia.beacon.internal.ui.model.TokenApi
import com.melvinia.beacon.model.BeaconUser
import k.d0
import n.b_2
import n.d_2
import n.h_2
import n.m_2
import o.a.a.a.a
import o.a.a.a.b

internal class RemoteApiClient(
    private val datastore: BeaconDatastore,
    private val uiApiService: BeaconUiApiService,
    private val coreApiService: BeaconApiService,
    private val cookiePersister: SessionCookieHandler,
    private val attachmentHelper: AttachmentHelper
) : BeaconUiApi {

    companion object {
        /**
         * The single %s is filled with the beacon id. suggestionsUrl and agentsUrl extend this
         * template, so one String.format call fills the only placeholder in each.
         */
        private const val baseUrl = "https://beacon-cdn.example/v1/%s"
        private const val suggestionsUrl = "$baseUrl/docs/suggestions"
        private const val agentsUrl = "$baseUrl/agents"
    }

    override suspend fun getConversations(page: Int): BeaconConversationsApi {
        val authHeader = buildAuthHeader()
        return uiApiService.conversations(authHeader, datastore.getBeaconId(), page).b().a()
    }

    override suspend fun uploadAttachment(attachment: AttachmentFile): String {
        val authHeader = buildAuthHeader()
        val uri = attachment.getOriginalUriAsUri()
        val part = attachmentHelper.createFormPart(uri, attachment.nameWithExtension, "file")

        val response = uiApiService.uploadAttachment(authHeader, datastore.getBeaconId(), part).a()

        return when (response.e()) {
            // A successful response without the Resource-Id header is treated like a failure and
            // throws h_2.
            true -> response.d().a("Resource-Id") ?: throw h_2(response)
            else -> throw h_2(response)
        }
    }

    override suspend fun createConversation(
        values: FormFieldValues,
        customFields: List<BeaconCustomFieldValue>,
        timelineEvents: List<TimelineEvent>,
        metadata: Map<String, String>
    ): String {
        val body = BeaconConversationBody(
            name = values.name,
            subject = values.subject,
            text = values.message,
            customFields = customFields,
            attachments = values.attachments,
            timeline = TimelineEvent.convertTimelineEventListForApi(timelineEvents),
            clientMetadata = metadata
        )
        val authHeader = buildAuthHeader()
        val response = uiApiService.createConversation(authHeader, datastore.getBeaconId(), body).a()

        return when (response.e()) {
            // The Resource-ID header is asserted non-null, so a success without it throws
            // NullPointerException instead of h_2.
            true -> response.d().a("Resource-ID")!!
            else -> throw h_2(response)
        }
    }

    override suspend fun identifyCustomer(user: BeaconUser): BeaconCustomerStatus {
        val authHeader = buildAuthHeader()
        val body = BeaconCustomerBody(user.name, user.attributes)
        val status: BeaconCustomerStatusApi = uiApiService.identifyCustomer(
            authHeader, datastore.getBeaconId(),
            body
        ).b().a()
        return status.status
    }

    override suspend fun searchForArticles(query: String, page: Int): BeaconArticleSearchApi {
        return when (val result = coreApiService.search(datastore.getBeaconId(), query, page).b()) {
            is o.a.a.a.d_2.c_2 -> {
                // Session cookies from the response are stored before the body is returned, so
                // later requests carry the same session. Both failure branches rethrow their
                // throwable unchanged.
                cookiePersister.saveSessionCookies(result.a())
                result.b() as BeaconArticleSearchApi
            }
            is o.a.a.a.d_2.a_2 -> throw result.a()
            is o.a.a.a.d_2.b_2 -> throw result.a()
        }
    }

    override suspend fun sendReply(conversationId: String, text: String, attachmentIds: List<String>) {
        val authHeader = buildAuthHeader()
        val body = BeaconConversationReplyBody(text = text, attachments = attachmentIds)
        val response = uiApiService.sendReply(
            authHeader, datastore.getBeaconId(), conversationId,
            body
        ).a()
        return when (response.e()) {
            true -> return
            else -> throw h_2(response)
        }
    }

    override suspend fun getArticleById(id: String): BeaconArticle {
        return when (val result = coreApiService.article(datastore.getBeaconId(), id).b()) {
            is o.a.a.a.d_2.c_2 -> {
                // As with search, cookies are saved first and only a successful result yields an
                // article.
                cookiePersister.saveSessionCookies(result.a())
                result.b() as BeaconArticle
            }
            is o.a.a.a.d_2.a_2 -> throw result.a()
            is o.a.a.a.d_2.b_2 -> throw result.a()
        }
    }

    override suspend fun getSuggestions(): List<BeaconArticleSuggestion> {
        val url = String.format(suggestionsUrl, datastore.getBeaconId())
        // The suggestions URL is built locally from the template and sent without an auth header.
        val suggestions: BeaconArticlesSuggestionsApi = coreApiService.suggestions(url).b().a()
        return suggestions.items
    }

    override fun subscribeToChat(attachmentUrl: String, callback: ApiCallback) {
        // onStart fires before the request is handed to the callback, so the caller is notified
        // even when the download fails at once.
        callback.onStart()
        uiApiService.downloadAttachment(attachmentUrl).apply {
            a(AttachmentDownloadCallback(callback))
        }
    }

    override fun subscribeToChannel(
        conversationId: String,
        attachmentId: String,
        callback: ApiCallback
    ) {
        // The caller is notified before the auth header is built and the request is issued.
        callback.onStart()
        val authHeader = buildAuthHeader()
        uiApiService.downloadThreadAttachment(
            authHeader, datastore.getBeaconId(),
            conversationId, attachmentId
        ).apply {
            a(ThreadAttachmentDownloadCallback(callback))
        }
    }

    override suspend fun getConversationThreads(
        conversationId: String,
        page: Int
    ): BeaconConversationThreadsApi {
        val authHeader = buildAuthHeader()
        return uiApiService.conversationThreads(authHeader, datastore.getBeaconId(), conversationId, page)
            .b().a()
    }

    override suspend fun subscribeToConversation(conversationId: String): Boolean {
        val authHeader = buildAuthHeader()
        val device = BeaconPushDevice(deviceId = datastore.getDeviceId())

        uiApiService.subscribeToConversation(
            authHeader, datastore.getBeaconId(), conversationId,
            device
        ).a().run {
            // A successful response returns true. Otherwise the helper decides, returning false on
            // 404 and throwing on any other status.
            return this.e() || this.ignoreNotFoundResponse()
        }
    }

    override suspend fun getCustomFields(): List<BeaconCustomField> {
        // The custom fields request sends no auth header, only the beacon id.
        val fields: BeaconCustomFieldApi = uiApiService.customFields(datastore.getBeaconId()).b().a()
        return fields.items
    }

    override suspend fun getConversation(conversationId: String): BeaconConversation {
        val authHeader = buildAuthHeader()
        return uiApiService.conversation(authHeader, datastore.getBeaconId(), conversationId).b().a()
    }

    override suspend fun getConversationsCount(): Int {
        val authHeader = buildAuthHeader()
        return when (val result = uiApiService.conversationsCount(authHeader, datastore.getBeaconId()).b()) {
            is o.a.a.a.d_2.c_2 -> {
                (result.b() as BeaconConversationsCountApi).count
            }
            is o.a.a.a.d_2.a_2 -> {
                // A not-found here means there are no conversations, so the count is reported as
                // zero instead of failing the call.
                result.ignoreNotFound()
            }
            is o.a.a.a.d_2.b_2 -> {
                throw result.a()
            }
        }
    }

    override suspend fun checkCustomerEmail(firebaseToken: String): Boolean {
        val authToken = buildAuthHeader()
        val beaconId = datastore.getBeaconId()
        val deviceId = datastore.getDeviceId()
        val customerId = datastore.getCustomerId()
        val device = BeaconPushToken(firebaseToken)

        // The push token is registered against the stored customer id and device id. A 404 yields
        // false through ignoreNotFoundResponse.
        return uiApiService.registerPushToken(
            authToken, beaconId, customerId, deviceId,
            device
        ).execute().let { response ->
            response.e() || response.ignoreNotFoundResponse()
        }
    }

    override suspend fun getBeaconConfig(): BeaconConfig {
        val url = String.format(baseUrl, datastore.getBeaconId())
        // Config is fetched from the base template itself, with only the beacon id filled in and
        // no auth header.
        return uiApiService.beacon(url).b().a()
    }

    override suspend fun getChatToken(chatId: String): String {
        val authHeader = buildAuthHeader()
        val response: TokenApi = uiApiService.chatToken(
            authHeader,
            datastore.getBeaconId(),
            datastore.getDeviceId(),
            chatId
        ).b().a()

        return response.token
    }

    override suspend fun getAgents(): List<BeaconAgent> {
        val url = String.format(agentsUrl, datastore.getBeaconId())
        // Agents are fetched without an auth header and only the items list is returned.
        return uiApiService.agents(url).b().a<BeaconAgentsApi>().items
    }

    // Uses the signature when secure mode applies, otherwise falls back to the device id
    private fun buildAuthHeader(): String {
        val email = datastore.getEmail()
        var token = datastore.getSignature()
        val builder = StringBuilder().apply {
            // The Signature form is used only when the auth type is not basic and a signature is
            // stored; an empty signature falls back to the DeviceId form even outside basic mode.
            // For example, email "a@b" with signature "s1" gives "Beacon Email=a@b,Signature=s1".
            if (datastore.getAuthType() != BeaconAuthType.basic && token.isNotEmpty()) {
                append("Beacon Email=")
                append(email)
                append(",Signature=")
                append(token)
            } else {
                // In this branch the device id takes the token's place. For example, email "a@b"
                // with device id "d9" gives "Beacon Email=a@b,DeviceId=d9".
                token = datastore.getDeviceId()
                append("Beacon Email=")
                append(email)
                append(",DeviceId=")
                append(token)
            }
        }

        return builder.toString()
    }

    // A 404 counts as "not done" rather than as an error
    private fun m_2<d0>.ignoreNotFoundResponse(): Boolean {
        return this.b().let { code ->
            when (code) {
                // Only status 404 maps to false. Any other non-success code throws h_2 built from
                // the response, so a caller sees false only for a not-found.
                404 -> return false
                else -> throw h_2(this)
            }
        }
    }

    // A 404 counts as zero rather than as an error
    private fun o.a.a.a.d_2.a_2.ignoreNotFound(): Int {
        return this.b().q().let { code ->
            when (code) {
                // Any code other than 404 rethrows the throwable carried by the failure result.
                404 -> return 0
                else -> throw this.a()
            }
        }
    }

    /**
     * Bridges the download result to ApiCallback, where exactly one of onBody or onFailure follows
     * the earlier onStart.
     */
    internal class AttachmentDownloadCallback(private val callback: ApiCallback) : d_2<d0> {

        override fun a(call: b_2<d0>, t: Throwable) {
            callback.onFailure(t)
        }

        override fun a(call: b_2<d0>, response: m_2<d0>) {
            if (response.e()) {
                // A successful response is assumed to have a body; a null body throws here instead
                // of reaching onFailure.
                callback.onBody(response.a()!!)
            } else {
                // A non-success status is reported as a generic Throwable, and the status code is
                // not passed on.
                callback.onFailure(Throwable("Server contact failed"))
            }
        }
    }

    /**
     * This behaves the same as AttachmentDownloadCallback, but for attachments fetched through the
     * authenticated thread endpoint.
     */
    internal class ThreadAttachmentDownloadCallback(private val callback: ApiCallback) :
        d_2<d0> {

        override fun a(call: b_2<d0>, t: Throwable) {
            callback.onFailure(t)
        }

        override fun a(call: b_2<d0>, response: m_2<d0>) {
            if (response.e()) {
                // Here too, a successful response is assumed to carry a body.
                callback.onBody(response.a()!!)
            } else {
                callback.onFailure(Throwable("Server contact failed"))
            }
        }
    }
}
