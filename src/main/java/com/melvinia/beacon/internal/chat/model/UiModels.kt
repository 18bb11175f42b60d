/*
 * Turns stored chat events into UI items, handing the mapper each event with its neighbours so it
 * can emit any number of items per event.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.chat.data.local.db.ChatEventDao

internal fun convertToChatEventUis(events: List<ChatEventDao.EventFull>, mapper: Mapper): List<ChatItemUi> {
    val uis = mutableListOf<ChatItemUi>()
    if (events.isNotEmpty()) {
        for ((index, event) in events.withIndex()) {
            // The first event gets a null previous neighbour and the last gets a null next one.
            val prevEvent = if (index == 0) null else events[index - 1]
            val nextEvent = if (index + 1 >= events.size) null else events[index + 1]
            uis.addAll(mapper.mapToUi(prevEvent, nextEvent, event))
        }
    }
    return uis
}
