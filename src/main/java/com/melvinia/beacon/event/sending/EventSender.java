package com.melvinia.beacon.event.sending;

import com.melvinia.beacon.chat.data.ChatEventRepository;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * Suspending wrapper that hands an event body to the repository and drops its result.
 */
public final class EventSender {

    private final ChatEventRepository eventRepository;

    public EventSender(ChatEventRepository eventRepository) {
        this.eventRepository = eventRepository;
    }

    public final Object sendEvent(String eventBody, Continuation<? super Unit> continuation) {
        Object result = eventRepository.fetchAndSaveEvent(eventBody, continuation);
        // When the repository suspends, the suspension marker has to be passed back unchanged so
        // the coroutine can resume later. Otherwise the call finished at once and Unit is
        // returned.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
