/*
 * Triggers a full event refresh when the server reports more messages than the local store holds.
 * A null count from the API becomes 0, and a count of 0 never refreshes; for example, API 12
 * against DB 10 refreshes, while API 10 against DB 12 does not.
 */
package com.melvinia.beacon.event.sending

import com.melvinia.beacon.internal.chat.api.ChatApiClient
import com.melvinia.beacon.internal.chat.domain.chat.usecases.RefreshEventsUseCase
import com.melvinia.beacon.chat.data.ChatEventRepository
import timber.log.Timber

internal class MessageCountCheckerUseCase(
  private val chatApiClient: ChatApiClient,
  private val eventsRepository: ChatEventRepository,
  private val refreshEventsUseCase: RefreshEventsUseCase
) {
  suspend operator fun invoke() {
    val apiCount: Long = chatApiClient.getCount() ?: 0
    val dbCount: Int = eventsRepository
        .countMessages()

    if (apiCount > 0 && apiCount > dbCount) {
      Timber.d("Event refreshing as CountAPI: $apiCount is more than CountDB: $dbCount")
      refreshEventsUseCase()
    } else {
      Timber.d("Event refresh not needed. CountAPI: $apiCount CountDB: $dbCount")
    }
  }
}
