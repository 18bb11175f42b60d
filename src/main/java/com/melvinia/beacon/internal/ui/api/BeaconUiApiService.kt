package com.melvinia.beacon.internal.ui.api

import com.melvinia.beacon.internal.core.api.serverUrl
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconPushDevice
import com.melvinia.beacon.internal.core.model.BeaconPushToken
import com.melvinia.beacon.internal.ui.model.BeaconAgentsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversation
import com.melvinia.beacon.internal.ui.model.BeaconConversationBody
import com.melvinia.beacon.internal.ui.model.BeaconConversationReplyBody
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsCountApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomFieldApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomerBody
import com.melvinia.beacon.internal.ui.model.BeaconCustomerStatusApi
import com.melvinia.beacon.internal.ui.model.TokenApi

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Retrofit.Builder
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit interface that describes all API communication to Beacon.
 */
internal interface BeaconUiApiService {

  /**
   * Retrieves the Beacon configuration from the given URL, which need not be based on
   * the base URL.
   */
  @GET fun beacon(@Url url: String): Call<BeaconConfig>

  /** Retrieves agents associated with the beacon from the given URL, which need not be based on
   * the base URL.
   */
  @GET fun agents(@Url url: String): Call<BeaconAgentsApi>

  /** Sends the identify data and returns the customer status. */
  @PUT("{beaconId}/customers")
  fun identifyCustomer(@Header("Authorization") auth: String,
                       @Path("beaconId") beaconId: String,
                       @Body data: BeaconCustomerBody): Call<BeaconCustomerStatusApi>

  /** Requests a chat session token. */
  @GET("{beaconId}/chat/token")
  fun chatToken(@Header("Authorization") auth: String,
                @Path("beaconId") beaconId: String,
                @Query("deviceId") deviceId: String?,
                @Query("name") name: String?): Call<TokenApi>

  /** Retrieves the count of the customer's conversations. */
  @GET("{beaconId}/conversations/count")
  fun conversationsCount(@Header("Authorization") auth: String,
                         @Path("beaconId") beaconId: String): Call<BeaconConversationsCountApi>

  /** Creates a new conversation. */
  @POST("{beaconId}/conversations")
  fun createConversation(@Header("Authorization") auth: String,
                         @Path("beaconId") beaconId: String,
                         @Body data: BeaconConversationBody): Call<Void?>

  /** Replies to a conversation. */
  @POST("{beaconId}/conversations/{conversationId}/reply")
  fun sendReply(@Header("Authorization") auth: String,
                         @Path("beaconId") beaconId: String,
                         @Path("conversationId") conversationId: String,
                         @Body data: BeaconConversationReplyBody): Call<Void?>

  /** Returns info about a specific Conversation. */
  @GET("{beaconId}/conversations/{conversationId}")
  fun conversation(@Header("Authorization") auth: String,
                   @Path("beaconId") beaconId: String,
                   @Path("conversationId") conversationId: String
  ): Call<BeaconConversation>

  /** Returns a list of conversations associated to the logged in customer. */
  @GET("{beaconId}/conversations")
  fun conversations(@Header("Authorization") auth: String,
                    @Path("beaconId") beaconId: String,
                    @Query("page") page: Int): Call<BeaconConversationsApi>

  /** Returns a list of replies (threads) associated to a given conversation. */
  @GET("{beaconId}/conversations/{conversationId}/threads")
  fun conversationThreads(@Header("Authorization") auth: String,
                           @Path("beaconId") beaconId: String,
                           @Path("conversationId") conversationId: String,
                           @Query("page") page: Int): Call<BeaconConversationThreadsApi>

  /**
   * Retrieves custom (contact-form) fields for the given Beacon.
   */
  @GET("{beaconId}/fields/contact-form")
  fun customFields(@Path("beaconId") beaconId: String): Call<BeaconCustomFieldApi>

  /** Uploads an attachment (multipart). */
  @Multipart
  @POST("{beaconId}/attachments")
  fun uploadAttachment(@Header("Authorization") auth: String,
              @Path("beaconId") beaconId: String,
              @Part file: MultipartBody.Part): Call<ResponseBody>

  /** Download a given attachment. */
  @GET("{beaconId}/conversations/{conversationId}/attachments/{attachmentId}")
  fun downloadThreadAttachment(@Header("Authorization") auth: String,
              @Path("beaconId") beaconId: String,
              @Path("conversationId") conversationId: String,
              @Path("attachmentId") attachmentId: String
  ): Call<ResponseBody>

  /** Download a given attachment. */
  @GET("{beaconId}/attachments/{attachmentId}")
  fun downloadAttachment(@Header("Authorization") auth: String,
                        @Path("beaconId") beaconId: String,
                        @Path("attachmentId") attachmentId: String
  ): Call<ResponseBody>

  /** Download a given attachment. */
  @GET fun downloadAttachment(@Url url: String): Call<ResponseBody>

  /** Delete specific attachment by its ID. */
  @DELETE("{beaconId}/attachments/{attachmentId}")
  fun deleteAttachment(@Header("Authorization") auth: String,
               @Path("beaconId") beaconId: String,
               @Path("attachmentId") attachmentId: String
  ): Call<ResponseBody>

  /** Subscribe mobile APP to a conversation. */
  @PUT("{beaconId}/conversations/{conversationId}/mobile-subscriber")
  fun subscribeToConversation(@Header("Authorization") auth: String,
                   @Path("beaconId") beaconId: String,
                   @Path("conversationId") conversationId: String,
                   @Body device: BeaconPushDevice
  ): Call<ResponseBody>

   /** Registers a push token for a mobile application. */
  @PUT("{beaconId}/mobile-apps/{vendorId}/push-tokens/{deviceId}")
  fun registerPushToken(@Header("Authorization") auth: String,
                  @Path("beaconId") beaconId: String,
                  @Path("vendorId") vendorId: String,
                  @Path("deviceId") deviceId: String,
                  @Body body: BeaconPushToken): Call<ResponseBody>

  /** Builds the service against the API base URL using the given client. */
  companion object {
    // Every relative path in this interface resolves against this base. Retrofit requires a base
    // URL to end in a slash, and the paths here start without one, so "{beaconId}/customers" is
    // appended after "v1/" instead of replacing it.
    private var baseUrl = "https://api.helpdesk.example/v1/"

    // Each call builds a new Retrofit instance and service proxy. Interceptors, timeouts and any
    // Authorization handling come from the passed client, not from this method.
    fun create(okHttpClient: OkHttpClient): BeaconUiApiService {
      // Moshi (with its Kotlin adapter) is the only converter, so every request body and typed
      // response goes through it.
      // ResponseBody and Void results bypass conversion; any other type needs a Moshi adapter, or
      // building the call fails.
      val builder = Builder()
          .baseUrl(serverUrl(baseUrl))
          .client(okHttpClient)
          .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))

      // Retrofit validates each method's annotations lazily, on first invocation, not here; a
      // malformed path or parameter surfaces only when that endpoint is first called.
      return builder.build().create(BeaconUiApiService::class.java)
    }
  }
}
