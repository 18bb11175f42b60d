package com.melvinia.beacon.internal.ui.model

/**
 * A conversation in the previous-messages list. lastThread is null while the conversation has
 * only its first thread.
 */
data class BeaconConversationPreview(
  val id: String,
  val subject: String? = null,
  val threadCount: Int = 0,
  val firstThread: BeaconConversationThreadPreview? = null,
  val lastThread: BeaconConversationThreadPreview? = null,
  val agents: List<BeaconAgent> = emptyList(),
  val unread: Boolean = false
)

/**
 * createdBy is null when no author is given.
 */
data class BeaconConversationThreadPreview(
  val preview: String,
  val createdAt: String,
  val createdBy: BeaconPreviousMessageCreatedBy? = null
)

/**
 * Who wrote a thread: the customer themselves, or a user of the team.
 */
data class BeaconPreviousMessageCreatedBy(
  val type: String,
  val name: String? = null,
  val initials: String = "",
  val image: String? = null
) {
  /**
   * Both "customer" and "self" mean the customer; the check is case-sensitive, and any other type
   * is a team user.
   */
  val isSelf: Boolean
    get() = type == "customer" || type == "self"
}
