package com.melvinia.beacon.internal.ui.model

/**
 * A conversation with the first page of its threads.
 */
data class BeaconConversation(
  val id: String,
  val subject: String? = null,
  val threadCount: Int = 0,
  val firstThread: BeaconConversationThreadPreview,
  val threads: List<BeaconConversationThread> = emptyList()
)

/**
 * A thread: a message, or a chat whose transcript holds the chat's events.
 */
data class BeaconConversationThread(
  val id: String,
  val type: BeaconConversationType = BeaconConversationType.message,
  val body: String = "",
  val createdAt: String,
  val createdBy: BeaconPreviousMessageCreatedBy? = null,
  val attachments: List<BeaconAttachment> = emptyList(),
  val transcript: BeaconTranscript? = null
)

/**
 * A thread with no type given defaults to message.
 */
enum class BeaconConversationType {
  message,
  chat
}

data class BeaconTranscript(
  val agents: List<BeaconAgent> = emptyList(),
  val events: List<BeaconTranscriptEvent> = emptyList()
)

data class BeaconTranscriptEvent(
  val author: BeaconTranscriptAuthor,
  val body: String = "",
  val createdAt: String,
  val attachments: List<BeaconAttachment> = emptyList()
)

/**
 * The author of a chat event: the customer, or the agent with this id.
 */
data class BeaconTranscriptAuthor(
  val id: Long = 0,
  val type: String = ""
) {
  /**
   * Matches "customer" exactly; any other type, the empty default included, is an agent. Unlike a
   * thread's creator, "self" is not accepted here.
   */
  val isSelf: Boolean
    get() = type == "customer"
}
