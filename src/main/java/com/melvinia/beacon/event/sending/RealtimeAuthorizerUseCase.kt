/*
 * Authorizes a realtime channel through the API and returns that channel's data as a JSON string,
 * or an empty string whenever it cannot.
 */
package com.melvinia.beacon.event.sending

import com.melvinia.beacon.internal.chat.api.ChatApiClient
import com.melvinia.beacon.internal.chat.model.RealtimeChannelApi
import com.melvinia.beacon.internal.chat.model.RealtimeChannelDataApi
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import timber.log.Timber

internal class RealtimeAuthorizerUseCase(
  private val chatApiClient: ChatApiClient,
  moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
) {
  private val adapter: JsonAdapter<RealtimeChannelDataApi> =
    moshi.adapter(RealtimeChannelDataApi::class.java)

  /**
   * Only the first channel in the map is considered, and only a status of 200 yields JSON; an
   * empty map or any other status gives an empty string.
   */
  private fun extractChannelData(channels: Map<String, RealtimeChannelApi>): String {
    if (channels.isNotEmpty()) {
      val channel = channels.values.first()

      if (channel.status == 200) {
        return adapter.toJson(channel.data)
      }
    }

    return ""
  }

  suspend operator fun invoke(
    channelName: String?,
    socketId: String?
  ): String =
    if (channelName.isNullOrEmpty() || socketId.isNullOrEmpty()) {
      Timber.e("Auth API not called as channelName or socketId cannot be null.")
      ""
    } else {
      // A null response is treated as no channels; only RuntimeException is caught, so other
      // exceptions reach the caller.
      try {
        val channels = chatApiClient.pusherAuth(socketId, channelName)
        extractChannelData(channels ?: emptyMap())
      } catch (e: RuntimeException) {
        Timber.e(e, "Error during pusherAuth: ${e.message}")
        ""
      }
    }
}
