/*
 * Tracks a chat session's lifecycle status and end reason, keeping both in a ChatDatastore instead
 * of its own fields, and notifies registered listeners on each transition. Each transition method
 * first writes the new status, and endChat also the reason, then calls the matching callback, so
 * listeners that query this object see the updated values. Query methods only compare the stored
 * status with ChatStatus values, and the class enforces no order between transitions.
 */
package com.melvinia.beacon.chat.events

import com.melvinia.beacon.chat.data.ChatDatastore
import com.melvinia.beacon.internal.chat.model.UserApi

internal class ChatState(private val chatDatastore: ChatDatastore) {
  /**
   * Callbacks run in registration order; a listener added twice is called twice per transition.
   */
  private val listeners: MutableList<ChatSessionListener> = mutableListOf()

  fun addListener(listener: ChatSessionListener) {
    listeners.add(listener)
  }

  fun awaitAgent() {
    chatDatastore.chatStatus = ChatStatus.AWAITING_AGENT
    listeners.forEach { it.onAwaitingAgent() }
  }

  fun clearListeners() {
    listeners.clear()
  }

  /**
   * Returns the reason stored by the last endChat, or NOT_FINISHED after reset.
   */
  val endReason: EndReason
    get() = chatDatastore.pendingEvent

  fun endChat(reason: EndReason) {
    chatDatastore.chatStatus = ChatStatus.FINISHED
    chatDatastore.pendingEvent = reason
    listeners.forEach { it.onEnded(reason) }
  }

  fun reset() {
    // Clearing the reason together with the status makes endReason report NOT_FINISHED for the
    // next session.
    chatDatastore.pendingEvent = EndReason.NOT_FINISHED
    chatDatastore.chatStatus = ChatStatus.INITIAL
    listeners.forEach { it.onReset() }
  }

  /**
   * True for CREATED, AWAITING_AGENT and STARTED; IDLE, INITIAL, MISSING_EMAIL and FINISHED count
   * as inactive.
   */
  val isActive: Boolean
    get() = chatDatastore.chatStatus == ChatStatus.CREATED || chatDatastore.chatStatus == ChatStatus.STARTED || chatDatastore.chatStatus == ChatStatus.AWAITING_AGENT

  fun isFinished(): Boolean {
    return chatDatastore.chatStatus == ChatStatus.FINISHED
  }

  /**
   * The chat exists on the server: created, awaiting an agent or started.
   */
  fun isCreated(): Boolean = isActive

  fun isInitial(): Boolean {
    return chatDatastore.chatStatus == ChatStatus.INITIAL
  }

  fun isMissingEmail(): Boolean {
    return chatDatastore.chatStatus == ChatStatus.MISSING_EMAIL
  }

  fun isStarted(): Boolean {
    return chatDatastore.chatStatus == ChatStatus.STARTED
  }

  fun markMissingEmail() {
    chatDatastore.chatStatus = ChatStatus.MISSING_EMAIL
    listeners.forEach { it.onMissingEmail() }
  }

  fun startChat(agent: UserApi) {
    chatDatastore.chatStatus = ChatStatus.STARTED
    listeners.forEach { it.onStarted(agent) }
  }

  fun createChat() {
    chatDatastore.chatStatus = ChatStatus.CREATED
    listeners.forEach { it.onCreated() }
  }

  fun goIdle() {
    chatDatastore.chatStatus = ChatStatus.IDLE
    listeners.forEach { it.onIdle() }
  }

  enum class ChatStatus {
    IDLE,
    INITIAL,
    MISSING_EMAIL,
    CREATED,
    AWAITING_AGENT,
    STARTED,
    FINISHED
  }

  enum class EndReason {
    USER_END_CHAT,
    USER_END_CHAT_UNASSIGNED,
    AGENT_END_CHAT,
    STALE_UNASSIGNED,
    STALE_USER_ACTIVITY,
    NOT_FINISHED
  }

  interface ChatSessionListener {
    fun onAwaitingAgent()
    fun onCreated()
    fun onStarted(agent: UserApi)
    fun onEnded(reason: EndReason)
    fun onMissingEmail()
    fun onReset()
    fun onIdle()
  }
}
