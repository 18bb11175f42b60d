package com.melvinia.beacon.internal.ui.model

/**
 * A thread as the conversation screen shows it.
 */
data class BeaconThreadUI(
  val body: String,
  val author: BeaconThreadAuthor,
  val timestamp: String,
  val attachments: List<BeaconAttachment>
) {
  /** The list reads the time under this name. */
  val createdAt: String
    get() = timestamp
}

/**
 * Thread items branch on these three cases; only Customer carries data.
 */
sealed class BeaconThreadAuthor {
  /** The customer themselves. */
  object Self : BeaconThreadAuthor()

  /** A user of the team. */
  data class Customer(val initials: String, val name: String?, val image: String?) : BeaconThreadAuthor()

  object Unknown : BeaconThreadAuthor()
}

/**
 * subject is non-null here, unlike a conversation's, so a fallback is needed when the API gives
 * none.
 */
data class BeaconThreadInfo(
  val id: String,
  val subject: String
)

data class BeaconConversationUI(
  val toolbarTitle: String,
  val threadInfo: BeaconThreadInfo,
  val threads: List<BeaconThreadUI>,
  val draft: Boolean,
  val hasMore: Boolean
)
