/*
 * Implements ChatApiClient without a network. The chat envelope and single events come from JSON
 * files in the app's assets, and the other replies are built in code from fixed users and the
 * current UTC time. startChat, getChat, addMessage and endChat first suspend for 1.5 seconds; the
 * other methods return without delay. No state is kept between calls, so each envelope is rebuilt,
 * with ids taken from the arguments where one is given.
 */
package com.melvinia.beacon.internal.chat.api

import android.content.res.AssetManager
import com.melvinia.beacon.internal.chat.extensions.nowUTCFormattedToApi
import com.melvinia.beacon.internal.chat.model.AuthorType
import com.melvinia.beacon.internal.chat.model.ChatAttachment
import com.melvinia.beacon.internal.chat.model.ChatEnvelopeApi
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.RealtimeChannelApi
import com.melvinia.beacon.internal.chat.model.UserApi
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.TimelineEvent
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.squareup.moshi.Types
import kotlinx.coroutines.delay
import okio.BufferedSource
import okio.buffer
import okio.source
import timber.log.Timber
import java.io.IOException

/**
 * Offline ChatApiClient that answers from bundled JSON assets and fixed values, with artificial
 * latency on some calls.
 */
internal class MockChatApiClient(private val assetManager: AssetManager) :
    ChatApiClient {
    //region Private

    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * Builds an open chat: createdAt and updatedAt are both now, endedAt stays empty until endChat
     * replaces it, there is no agent, and the customer and both channel names are fixed.
     */
    private fun buildEnvelope(chatId: String): ChatEnvelopeApi {
        return ChatEnvelopeApi(
            id = chatId,
            createdAt = nowUTCFormattedToApi(),
            updatedAt = nowUTCFormattedToApi(),
            endedAt = "",
            agent = null,
            customer = buildCustomerUser(),
            pusher = listOf("pusher-private-55494", "pusher-presence-55494")
        )
    }

    /**
     * Fixed customer placed in every built envelope.
     */
    private fun buildCustomerUser() =
        UserApi(
            id = 213,
            type = AuthorType.customer,
            displayName = "Boom broom",
            initials = "PH",
            photo = ""
        )

    /**
     * Fixed agent whose name, initials and photo feed availableAgents.
     */
    private fun buildAgentUser() =
        UserApi(
            id = 2,
            type = AuthorType.agent,
            displayName = "foo",
            initials = "SA",
            photo = "https://cdn.support.example/users/agent.jpg"
        )

    /**
     * Opens assets/json/<name>.json, so the name event reads json/event.json, and decodes it with
     * a Moshi adapter for type. An IOException while opening or reading returns null, while a
     * JsonDataException is not caught and reaches the caller. The finally block closes the source
     * on every path, including after a successful return.
     */
    private fun <T> loadJson(name: String, type: Class<T>): T? {
        var source: BufferedSource? = null
        try {
            source = assetManager.open("json/$name.json").source().buffer()
            return moshi.adapter(type).fromJson(source)
        } catch (e: IOException) {
            // A missing or unreadable asset yields null
        } finally {
            try {
                source?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * The no-argument member cannot accept delay(1500), so that call resolves to
     * kotlinx.coroutines delay and suspends for 1500 ms instead of recursing.
     */
    private suspend fun delay() {
        delay(1500)
    }

    //endregion

    //region Public

    override suspend fun startChat(
        chatId: String,
        subject: String?,
        events: List<TimelineEvent>,
        externalId: String?
    ): ChatEnvelopeApi {
        // Only subject is logged; events and externalId are not used.
        Timber.d("Uploading chat with subject: \"$subject\"")
        delay() // Simulate a delay

        // The !! turns a missing or unreadable asset into a NullPointerException, and the
        // envelope's id comes from the file rather than from chatId.
        return loadJson("chat_envelope", ChatEnvelopeApi::class.java)!!
    }

    /**
     * There is no history, so the list is always empty.
     */
    override suspend fun getChatEvents(): List<ChatEventApi> {
        return emptyList()
    }

    override suspend fun getChat(chatId: String): ChatEnvelopeApi {
        delay() // Simulate a delay
        return buildEnvelope(chatId)
    }

    /**
     * messageId and attachments are not used, and the reply is a fresh envelope that does not
     * carry the message.
     */
    override suspend fun addMessage(
        chatId: String,
        messageId: String,
        message: String,
        attachments: List<ChatAttachment>
    ): ChatEnvelopeApi {
        Timber.d("Uploading message: \"$message\"")
        delay() // Simulate a delay

        return buildEnvelope(chatId)
    }

    override suspend fun addAttachments(
        chatId: String,
        attachment: ChatAttachment
    ): ChatEventApi {
        TODO("not implemented")
    }

    /**
     * Every event is the same asset with only its id replaced by eventId; a missing asset throws
     * through !!.
     */
    override suspend fun getChatEvent(eventId: String): ChatEventApi {
        return loadJson("event", ChatEventApi::class.java)!!.copy(id = eventId)
    }

    /**
     * Uses a fixed chat id and stamps endedAt with the current time, which is the only place a
     * built envelope is marked as ended.
     */
    override suspend fun endChat(): ChatEnvelopeApi {
        Timber.d("Ending chat on server")
        delay() // Simulate a delay
        return buildEnvelope("FOOBAR").copy(endedAt = nowUTCFormattedToApi())
    }

    /**
     * Returns a single agent with id 1; "MK" is used only when the agent's initials are null, and
     * the fixed agent's initials are "SA".
     */
    override suspend fun availableAgents(): List<BeaconAgent> {
        val agentApi = buildAgentUser()

        return listOf(
            BeaconAgent(
                id = 1,
                name = agentApi.displayName,
                initials = agentApi.initials ?: "MK",
                image = agentApi.photo
            )
        )
    }

    /**
     * Returns a fixed customer with id 1 and null name, initials and photo.
     */
    override suspend fun sendBeaconClosedEvent(): UserApi {
        return UserApi(1, AuthorType.customer, null, null, null)
    }

    override suspend fun getCount(): Long {
        return 10L //Arbitrary number for demo purposes
    }

    /**
     * Grants no channels, so the reply is always an empty map.
     */
    override suspend fun pusherAuth(
        socketId: String,
        channelName: String
    ): Map<String, RealtimeChannelApi> {
        val type = Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            RealtimeChannelApi::class.java
        )

        return emptyMap()
    }

    //endregion

}
