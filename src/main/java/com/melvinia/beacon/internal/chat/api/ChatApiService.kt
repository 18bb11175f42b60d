/*
 * Describes the chat backend's HTTP endpoints for Retrofit and builds a client for them. The
 * Factory turns an OkHttpClient into an implementation whose base URL comes from the beacon.server
 * system property or a fixed default, with Moshi converting JSON bodies. Every endpoint returns an
 * unexecuted Call, so the caller decides whether to execute or enqueue it and then reads the
 * Response. All endpoints except availableAgents take the Authorization header value as a per-call
 * argument rather than from the client.
 */
package com.melvinia.beacon.internal.chat.api

import com.melvinia.beacon.internal.chat.model.AddMessageBody
import com.melvinia.beacon.internal.chat.model.AgentsApi
import com.melvinia.beacon.internal.chat.model.ChatCountResponse
import com.melvinia.beacon.internal.chat.model.ChatEnvelopeApi
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventsResponseApi
import com.melvinia.beacon.internal.chat.model.RealtimeChannelApi
import com.melvinia.beacon.internal.chat.model.StartChatBody
import com.melvinia.beacon.internal.chat.model.UserApi
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

internal interface ChatApiService {

    /**
     * Because the companion is named, both ChatApiService.create(client) and
     * ChatApiService.Factory.create(client) reach the same function.
     */
    companion object Factory {

        /**
         * Each call builds a fresh Retrofit instance and service around the given OkHttpClient.
         */
        fun create(okHttpClient: OkHttpClient): ChatApiService {
            // Trailing slashes are trimmed and exactly one is added back, because Retrofit rejects
            // a base URL that does not end in '/' and resolves relative paths against it: a
            // property ending in /api// becomes .../api/, and v1/chats/abc is then appended after
            // it. KotlinJsonAdapterFactory gives Moshi reflection-based adapters for the Kotlin
            // model classes.
            val retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("beacon.server")?.trimEnd('/')?.plus("/") ?: "https://chatapi.support.example/")
                .client(okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
                .build()

            // Retrofit generates the implementation from the annotations on the methods below.
            return retrofit.create(ChatApiService::class.java)
        }
    }

    /**
     * Start a chat.
     */
    @PUT("v1/chats/{chatId}")
    fun startChat(
        @Header("Authorization") auth: String,
        @Path("chatId") chatId: String,
        @Body chatBody: StartChatBody
    ): Call<ChatEnvelopeApi>

    /**
     * Retrieve chat events from a given chat.
     */
    @GET("v1/chats/{chatId}/events")
    fun getChatEvents(
        @Header("Authorization") auth: String,
        @Path("chatId") chatId: String,
        @Query("page") page: Int
    ): Call<ChatEventsResponseApi>

    /**
     * Retrieve details about a given chat.
     */
    @GET("v1/chats/{chatId}")
    fun getChat(
        @Header("Authorization") auth: String,
        @Path("chatId") chatId: String
    ): Call<ChatEnvelopeApi>

    /**
     * Add a message to the chat.
     */
    @PUT("v1/chats/{chatId}/messages/{messageId}")
    fun addMessage(
        @Header("Authorization") auth: String,
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String,
        @Body body: AddMessageBody
    ): Call<ChatEnvelopeApi>

    /**
     * Add attachments to the chat.
     */
    @Multipart
    @POST("v1/chats/{chatId}/attachments")
    fun addAttachments(
        @Header("Authorization") auth: String,
        @Path("chatId") chatId: String,
        @Part file: MultipartBody.Part
    ): Call<ChatEventApi>

    /**
     * Get event details of a particular event.
     */
    @GET("v1/chats/{chatId}/events/{eventId}")
    fun getChatEvent(
        @Header("Authorization") auth: String,
        @Path("chatId") chatId: String,
        @Path("eventId") eventId: String
    ): Call<ChatEventApi>

    /**
     * End the chat conversation.
     */
    @PUT("v1/chats/{chatId}/leave")
    fun endChat(
        @Header("Authorization") auth: String,
        @Path("chatId") chatId: String
    ): Call<ChatEnvelopeApi>

    /**
     * Notify the backend that the beacon has been closed.
     */
    @PUT("v1/chats/{chatId}/beacon-closed")
    fun sendBeaconClosedEvent(
        @Header("Authorization") auth: String,
        @Path("chatId") chatId: String
    ): Call<UserApi>

    /**
     * Retrieve a list of available agents given a beacon id.
     */
    @GET("v2/beacon/{beaconId}/agents")
    fun availableAgents(
        @Path("beaconId") beaconId: String,
        @Query("deviceId") deviceId: String
    ): Call<AgentsApi>

    /**
     * Get the total count of events for a specific chat.
     */
    @GET("v1/chats/{chatId}/events/count")
    fun getCount(
        @Header("Authorization") auth: String,
        @Path("chatId") chatId: String
    ): Call<ChatCountResponse>

    /**
     * The body is a prebuilt RequestBody rather than a model object, so the caller sets its
     * content and media type; the reply is decoded as a map from string keys to RealtimeChannelApi
     * values.
     */
    @POST("v1/pusher/auth")
    fun pusherAuth(
        @Header("Authorization") auth: String,
        @Body body: RequestBody
    ): Call<Map<String, RealtimeChannelApi>>
}
