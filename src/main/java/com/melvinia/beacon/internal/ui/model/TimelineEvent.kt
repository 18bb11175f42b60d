package com.melvinia.beacon.internal.ui.model

import org.threeten.bp.Instant

/**
 * What the customer did before contacting the team; sent with a new conversation or chat. The
 * time is kept outside equality, so the same event added again is not a new one.
 */
sealed class TimelineEvent {
  /**
   * Instant.toString gives ISO-8601 UTC text. Set when the object is built, so copy() stamps a new
   * time.
   */
  val createdAt: String = Instant.now().toString()

  data class ArticleViewed(val articleName: String) : TimelineEvent()

  data class Search(val query: String) : TimelineEvent()

  data class ChatStarted(val url: String) : TimelineEvent()

  companion object {
    @JvmStatic
    fun convertTimelineEventListForApi(events: List<TimelineEvent>): List<ApiTimelineEvent> =
      events.map {
        // The when is exhaustive over the sealed class, so a new subclass won't compile until it
        // maps to an API type string.
        when (it) {
          is ArticleViewed -> ApiTimelineEvent("article-viewed", it.articleName, it.createdAt)
          is Search -> ApiTimelineEvent("search", it.query, it.createdAt)
          is ChatStarted -> ApiTimelineEvent("chat-started", it.url, it.createdAt)
        }
      }
  }
}

/**
 * A timeline event as the API takes it.
 */
data class ApiTimelineEvent(
  val type: String,
  val text: String,
  val createdAt: String
)
