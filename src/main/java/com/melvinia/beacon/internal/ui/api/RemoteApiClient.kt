/*
 * Carries out the widget's remote calls by turning each BeaconUiApi method into a request on one
 * of two Retrofit services, passing along the beacon id and, for customer-scoped calls, an auth
 * header. Most suspend methods wait for the call without blocking a thread. Success is unwrapped
 * into a model value, and failure is rethrown through HttpException or the exception that Result
 * carries. A few calls report a 404 as false or zero instead of an error. Article search and
 * article fetches store session cookies from successful responses. The two attachment downloads
 * are asynchronous and report back through an ApiCallback.
 */
package com.melvinia.beacon.internal.ui.api

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.action.model.AttachmentFile
import com.melvinia.beacon.action.model.FormFieldValues
import com.melvinia.beacon.internal.core.api.BeaconApiService
import com.melvinia.beacon.internal.core.api.serverUrl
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
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.awaitResponse
import ru.gildor.coroutines.retrofit.Result
import ru.gildor.coroutines.retrofit.awaitResult
import ru.gildor.coroutines.retrofit.getOrThrow

/**
 * All state comes from the constructor. The datastore is read again on every call, so changes to
 * the email, signature or ids apply to the next request.
 */
internal class RemoteApiClient(
    private val datastore: BeaconDatastore,
    private val uiApiService: BeaconUiApiService,
    private val coreApiService: BeaconApiService,
    private val cookiePersister: SessionCookieHandler,
    private val attachmentHelper: AttachmentHelper
) : BeaconUiApi {

    /**
     * The suggestions and agents templates extend the base template at compile time, so all three
     * keep the single %s that callers fill with the beacon id.
     */
    companion object {
        private const val baseUrl = "https://beacon-cdn.example/v1/%s"
        private const val suggestionsUrl = "$baseUrl/docs/suggestions"
        private const val agentsUrl = "$baseUrl/agents"
    }

    /**
     * getOrThrow returns the parsed body on success and otherwise throws the error that Result
     * carries.
     */
    override suspend fun getConversations(page: Int): BeaconConversationsApi {
        val authHeader = buildAuthHeader()
        return uiApiService.conversations(authHeader, datastore.getBeaconId(), page).awaitResult().getOrThrow()
    }

    /**
     * Produces the server-assigned id of the uploaded file, which is later sent as one of the
     * attachment ids of a reply.
     */
    override suspend fun uploadAttachment(attachment: AttachmentFile): String {
        val authHeader = buildAuthHeader()
        val uri = attachment.getOriginalUriAsUri()
        // The file is sent as a multipart part named "file", built from the attachment's original
        // URI and its name with extension.
        val part = attachmentHelper.createFormPart(uri, attachment.nameWithExtension, "file")

        val response = uiApiService.uploadAttachment(authHeader, datastore.getBeaconId(), part).awaitResponse()

        return when (response.isSuccessful) {
            // A successful response without the Resource-Id header is treated like a failure and
            // throws HttpException.
            true -> response.headers()["Resource-Id"] ?: throw HttpException(response)
            else -> throw HttpException(response)
        }
    }

    /**
     * Produces the id of the new conversation, read from the response headers.
     */
    override suspend fun startConversation(
        values: FormFieldValues,
        customFields: List<BeaconCustomFieldValue>,
        timelineEvents: List<TimelineEvent>,
        metadata: Map<String, String>
    ): String {
        // The timeline events are converted before sending, and metadata goes into the body as
        // client metadata.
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
        // OkHttp looks up header names without regard to case, so "Resource-ID" here and
        // "Resource-Id" in uploadAttachment match the same header.
        val response = uiApiService.createConversation(authHeader, datastore.getBeaconId(), body).awaitResponse()

        return when (response.isSuccessful) {
            // The Resource-ID header is asserted non-null, so a success without it throws
            // NullPointerException instead of HttpException.
            true -> response.headers()["Resource-ID"]!!
            else -> throw HttpException(response)
        }
    }

    /**
     * Sends the user's name and attributes to identify the customer, and keeps only the status
     * from the reply.
     */
    override suspend fun getCustomerStatus(user: BeaconUser): BeaconCustomerStatus {
        val authHeader = buildAuthHeader()
        val body = BeaconCustomerBody(user.name, user.attributes)
        val status: BeaconCustomerStatusApi = uiApiService.identifyCustomer(
            authHeader, datastore.getBeaconId(),
            body
        ).awaitResult().getOrThrow()
        return status.status
    }

    override suspend fun searchArticles(query: String?, page: Int): BeaconArticleSearchApi {
        // No auth header is built here, because the call goes through the core service with only
        // the beacon id, query and page.
        return when (val result = coreApiService.search(datastore.getBeaconId(), query, page).awaitResult()) {
            is Result.Ok -> {
                // Cookies are saved only on success; both failure branches throw before any cookie
                // is stored.
                cookiePersister.saveSessionCookies(result.response)
                result.value
            }
            is Result.Error -> throw result.exception
            is Result.Exception -> throw result.exception
        }
    }

    override suspend fun sendReply(conversationId: String, text: String, attachmentIds: List<String>) {
        val authHeader = buildAuthHeader()
        val body = BeaconConversationReplyBody(text = text, attachments = attachmentIds)
        val response = uiApiService.sendReply(
            authHeader, datastore.getBeaconId(), conversationId,
            body
        ).awaitResponse()
        // A 2xx status returns Unit, and any other status throws HttpException with the response
        // attached.
        return when (response.isSuccessful) {
            true -> return
            else -> throw HttpException(response)
        }
    }

    override suspend fun getArticle(id: String): BeaconArticle {
        // Follows the same pattern as searchArticles: cookies are saved from a successful
        // response, and failures rethrow the exception from Result.
        return when (val result = coreApiService.article(datastore.getBeaconId(), id).awaitResult()) {
            is Result.Ok -> {
                cookiePersister.saveSessionCookies(result.response)
                result.value
            }
            is Result.Error -> throw result.exception
            is Result.Exception -> throw result.exception
        }
    }

    override suspend fun getArticleSuggestions(): List<BeaconArticleSuggestion> {
        // String.format puts the beacon id in place of the %s in the suggestions template after
        // serverUrl has processed it.
        val url = String.format(serverUrl(suggestionsUrl), datastore.getBeaconId())
        val suggestions: BeaconArticlesSuggestionsApi = coreApiService.suggestions(url).awaitResult().getOrThrow()
        return suggestions.items
    }

    /**
     * onStart runs at once on the calling thread, before the request is queued, so a caller sees
     * it before any body or failure.
     */
    override fun downloadAttachment(attachmentUrl: String, callback: ApiCallback) {
        callback.onStart()
        // This download sends no auth header and uses the given URL as it is.
        uiApiService.downloadAttachment(attachmentUrl).apply {
            enqueue(AttachmentDownloadCallback(callback))
        }
    }

    /**
     * Unlike downloadAttachment, the path is built from the beacon, conversation and attachment
     * ids and the request carries the auth header.
     */
    override fun downloadThreadAttachment(
        conversationId: String,
        attachmentId: String,
        callback: ApiCallback
    ) {
        callback.onStart()
        val authHeader = buildAuthHeader()
        uiApiService.downloadThreadAttachment(
            authHeader, datastore.getBeaconId(),
            conversationId, attachmentId
        ).apply {
            enqueue(ThreadAttachmentDownloadCallback(callback))
        }
    }

    override suspend fun getConversationThreads(
        conversationId: String,
        page: Int
    ): BeaconConversationThreadsApi {
        val authHeader = buildAuthHeader()
        return uiApiService.conversationThreads(authHeader, datastore.getBeaconId(), conversationId, page)
            .awaitResult().getOrThrow()
    }

    /**
     * Returns true on any 2xx status and false on a 404, and throws HttpException for every other
     * status.
     */
    override suspend fun subscribeToConversation(conversationId: String): Boolean {
        val authHeader = buildAuthHeader()
        // The device is identified by the device id stored in the datastore, so this call needs no
        // push token.
        val device = BeaconPushDevice(deviceId = datastore.getDeviceId())

        uiApiService.subscribeToConversation(
            authHeader, datastore.getBeaconId(), conversationId,
            device
        ).awaitResponse().run {
            return this.isSuccessful || this.ignoreNotFoundResponse()
        }
    }

    override suspend fun getCustomFields(): List<BeaconCustomField> {
        // Custom fields are fetched with the beacon id alone, with no auth header.
        val fields: BeaconCustomFieldApi = uiApiService.customFields(datastore.getBeaconId()).awaitResult().getOrThrow()
        return fields.items
    }

    override suspend fun getConversation(conversationId: String): BeaconConversation {
        val authHeader = buildAuthHeader()
        return uiApiService.conversation(authHeader, datastore.getBeaconId(), conversationId).awaitResult().getOrThrow()
    }

    /**
     * A customer with no conversations may receive a 404, which is reported as a count of 0 and
     * not as an error.
     */
    override suspend fun getConversationsCount(): Int {
        val authHeader = buildAuthHeader()
        return when (val result = uiApiService.conversationsCount(authHeader, datastore.getBeaconId()).awaitResult()) {
            is Result.Ok -> {
                result.value.count
            }
            is Result.Error -> {
                result.ignoreNotFound()
            }
            is Result.Exception -> {
                throw result.exception
            }
        }
    }

    /**
     * Returns true on success and false on a 404, and throws for other statuses.
     */
    override suspend fun registerPushToken(firebaseToken: String): Boolean {
        val authToken = buildAuthHeader()
        val beaconId = datastore.getBeaconId()
        val deviceId = datastore.getDeviceId()
        val customerId = datastore.getCustomerId()
        val device = BeaconPushToken(firebaseToken)

        // execute runs the request synchronously on the calling thread, unlike the awaitResponse
        // calls elsewhere.
        return uiApiService.registerPushToken(
            authToken, beaconId, customerId, deviceId,
            device
        ).execute().let { response ->
            response.isSuccessful || response.ignoreNotFoundResponse()
        }
    }

    override suspend fun getConfig(): BeaconConfig {
        // Uses the bare base template, so the beacon id is the last path segment of the config
        // URL.
        val url = String.format(serverUrl(baseUrl), datastore.getBeaconId())
        return uiApiService.beacon(url).awaitResult().getOrThrow()
    }

    /**
     * The name is nullable and is passed through as it is. The device id goes along with the
     * beacon id when requesting the session token.
     */
    override suspend fun getSessionToken(name: String?): String {
        val authHeader = buildAuthHeader()
        val response: TokenApi = uiApiService.chatToken(
            authHeader,
            datastore.getBeaconId(),
            datastore.getDeviceId(),
            name
        ).awaitResult().getOrThrow()

        return response.token
    }

    override suspend fun getAgents(): List<BeaconAgent> {
        val url = String.format(serverUrl(agentsUrl), datastore.getBeaconId())
        // Only the items list of the agents response is returned.
        return uiApiService.agents(url).awaitResult().getOrThrow().items
    }

    // Uses the signature when secure mode applies, otherwise falls back to the device id
    private fun buildAuthHeader(): String {
        val email = datastore.getEmail()
        var token = datastore.getSignature()
        // If the auth type is not basic and the signature is "s1", the header is "Beacon
        // Email=x@y,Signature=s1". With basic auth or an empty signature it becomes "Beacon
        // Email=x@y,DeviceId=d1". The email is appended in both branches, even when it is empty.
        val builder = StringBuilder().apply {
            if (datastore.getAuthType() != BeaconAuthType.basic && token.isNotEmpty()) {
                append("Beacon Email=")
                append(email)
                append(",Signature=")
                append(token)
            } else {
                // The signature variable is reused to hold the device id, so after this branch it
                // no longer holds the signature.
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
    private fun Response<ResponseBody>.ignoreNotFoundResponse(): Boolean {
        return this.code().let { code ->
            when (code) {
                // Only status 404 maps to false. Any other non-success code throws HttpException built from
                // the response, so a caller sees false only for a not-found.
                404 -> return false
                else -> throw HttpException(this)
            }
        }
    }

    // A 404 counts as zero rather than as an error
    private fun Result.Error.ignoreNotFound(): Int {
        // This reads the status code from the raw response that Result.Error holds, and rethrows
        // the error's own exception for any status other than 404.
        return this.response.code.let { code ->
            when (code) {
                404 -> return 0
                else -> throw this.exception
            }
        }
    }

    /**
     * Relays a Retrofit result to the ApiCallback: a transport failure passes its Throwable
     * through unchanged, and a 2xx status hands over the raw body.
     */
    internal class AttachmentDownloadCallback(private val callback: ApiCallback) : Callback<ResponseBody> {

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            callback.onFailure(t)
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            if (response.isSuccessful) {
                callback.onBody(response.body()!!)
            } else {
                // Every non-2xx status becomes the same generic Throwable, so the status code is
                // not passed on to the callback.
                callback.onFailure(Throwable("Server contact failed"))
            }
        }
    }

    /**
     * Its behaviour matches AttachmentDownloadCallback, and it is used only for conversation
     * thread downloads.
     */
    internal class ThreadAttachmentDownloadCallback(private val callback: ApiCallback) :
        Callback<ResponseBody> {

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            callback.onFailure(t)
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            if (response.isSuccessful) {
                // The body is asserted non-null, so a successful response without a body throws
                // NullPointerException on the callback thread.
                callback.onBody(response.body()!!)
            } else {
                callback.onFailure(Throwable("Server contact failed"))
            }
        }
    }
}
