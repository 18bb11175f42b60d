/*
 * Keeps the current chat in local storage in step with the chat API. createChat gets a session
 * token, stores it as the chat token, starts the chat under a generated id and caches the returned
 * envelope. Caching also stores the envelope's id as the current chat id. The lookup, download and
 * agent methods all work against that stored chat id, so they find a row only after a chat has
 * been cached.
 */
package com.melvinia.beacon.internal.chat.data

import com.melvinia.beacon.chat.data.ChatDatastore
import com.melvinia.beacon.chat.data.IdProvider
import com.melvinia.beacon.chat.data.UserRepository
import com.melvinia.beacon.internal.chat.api.ChatApiClient
import com.melvinia.beacon.internal.chat.data.local.db.AuthorDefaults
import com.melvinia.beacon.internal.chat.data.local.db.ChatDao
import com.melvinia.beacon.internal.chat.data.local.db.ChatEntity
import com.melvinia.beacon.internal.chat.data.local.db.UserDB
import com.melvinia.beacon.internal.chat.model.ChatEnvelopeApi
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.internal.chat.model.UserApi
import com.melvinia.beacon.data.repository.DataSource
import com.melvinia.beacon.internal.ui.api.BeaconUiApi
import com.melvinia.beacon.internal.ui.model.TimelineEvent
import com.melvinia.beacon.model.BeaconUser

internal class ChatRepository(
  private val chatIdGenerator: IdProvider,
  private val beaconApiClient: BeaconUiApi,
  private val chatApiClient: ChatApiClient,
  private val chatDatastore: ChatDatastore,
  private val chatDao: ChatDao,
  private val userRepository: UserRepository,
  private val mapper: Mapper
) {

  private fun cacheChatEnvelope(api: ChatEnvelopeApi): ChatEntity {
    // The envelope id is the chat id, while chatToken keeps the session token set in createChat.
    chatDatastore.chatId = api.id
    // The envelope's customer goes into the user repository, where getCurrentChatUser later looks
    // up the chat's customerId.
    userRepository.saveUser(api.customer)
    val db = mapper.mapToDb(api)
    // Only creation inserts a row, while downloadChatAndCache uses update, so a download depends
    // on this row already being there.
    chatDao.insert(db)
    return db
  }

  private fun findChatById(id: String) = chatDao.findById(id)

  internal suspend fun getChat(source: DataSource = DataSource.REMOTE): ChatEntity? {
    return when (source) {
      // CACHE can return null when no row matches the stored id, and every other source downloads
      // from the API.
      DataSource.CACHE -> findChatById(chatDatastore.chatId)
      else -> downloadChatAndCache()
    }
  }

  internal fun loadCurrentChatUser(): UserDB? {
    val chat = findChatById(chatDatastore.chatId)
    // The result is null both when no chat is stored and when the chat has no agent id yet.
    val userId = chat?.agentId ?: return null
    return userRepository.findUserById(userId)
  }

  internal suspend fun createChat(
    email: String,
    user: BeaconUser,
    events: List<TimelineEvent>,
    message: String
  ): ChatEntity {
    // The token is fetched and stored before the id is generated and startChat is called, since
    // the chat API call needs it.
    val sessionToken = beaconApiClient.getSessionToken(user.name)
    // The session token from getSessionToken is stored as the chat token (the bearer token) before
    // the chat starts, so the chat API calls are authorized.
    chatDatastore.chatToken = sessionToken
    val chatId = chatIdGenerator.generateId()
    val api = chatApiClient.startChat(
      chatId = chatId,
      externalId = email,
      events = events,
      subject = message
    )
    return cacheChatEnvelope(api)
  }

  internal suspend fun downloadChatAndCache(): ChatEntity {
    val api = chatApiClient.getChat(chatDatastore.chatId)
    // The !! throws a NullPointerException when the API returns no chat for the stored id.
    return mapper.mapToDb(api!!).also {
      chatDao.update(it)
    }
  }

  internal fun saveAgent(agent: UserApi) {
    agent.id?.let {
      // An agent whose id is null is skipped entirely, and an id that is not numeric makes toLong
      // throw NumberFormatException before anything is saved.
      val agentId = it.toLong()
      userRepository.saveUser(agent)
      // The agent is written onto the row of the currently stored chat id, not onto a chat named
      // in the agent data.
      chatDao.updateAgentId(agentId, chatDatastore.chatId)
    }
  }

  // Falls back to the default author only when no chat is stored
  fun getCurrentChatUser(): UserDB? {
    val chat = findChatById(chatDatastore.chatId)
    return if (chat == null) AuthorDefaults.placeholderCustomer() else userRepository.findUserById(chat.customerId)
  }

}
