/*
 * Converts realtime chat events, given as an event name plus a JSON body, into RealtimeEventData
 * values. parseRealtimeEvent maps the name to an EventType and dispatches to a private parser.
 * That parser decodes the body with one of three Moshi adapters, built once in the constructor and
 * reused on every call. Unmapped names or actions, and message events without an event id, become
 * the shared Unsupported instance. Decoding failures are rethrown unchanged through sneakyThrow,
 * so callers see the original exception even though none is declared.
 */
package com.melvinia.beacon.chat.realtime;

import com.melvinia.beacon.chat.events.ChatState;
import com.melvinia.beacon.internal.chat.model.EventAction;
import com.melvinia.beacon.internal.chat.model.EventType;
import com.melvinia.beacon.internal.chat.model.RealTimeEventApiWrapper;
import com.melvinia.beacon.internal.chat.model.RealTimeTypingEvent;
import com.melvinia.beacon.internal.chat.model.RealtimeEventData;
import com.melvinia.beacon.internal.chat.model.UserApi;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import kotlin.jvm.internal.Intrinsics;

public final class RealtimeEventParser {
    private final Moshi moshi;
    private final JsonAdapter<RealTimeEventApiWrapper> eventWrapperAdapter;
    private final JsonAdapter<UserApi> userAdapter;
    private final JsonAdapter<RealTimeTypingEvent> typingAdapter;

    /**
     * The Kotlin reflection factory lets Moshi build adapters for the Kotlin model classes used
     * here.
     */
    public RealtimeEventParser() {
        Moshi builtMoshi = (new Moshi.Builder()).add(new KotlinJsonAdapterFactory()).build();
        Intrinsics.checkExpressionValueIsNotNull(builtMoshi, "Moshi.Builder().build()");
        this.moshi = builtMoshi;
        this.eventWrapperAdapter = this.moshi.adapter(RealTimeEventApiWrapper.class);
        this.userAdapter = this.moshi.adapter(UserApi.class);
        this.typingAdapter = this.moshi.adapter(RealTimeTypingEvent.class);
    }

    private final RealtimeEventData.AgentJoined parseAgentJoined(String data) {
        try {
            // The body is decoded directly as a user object, not as the event wrapper; a null
            // result fails the check below and is rethrown.
            UserApi user = this.userAdapter.fromJson(data);

            Intrinsics.checkExpressionValueIsNotNull(user, "user");
            return new RealtimeEventData.AgentJoined(user);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private final RealtimeEventData parseTyping(String data, boolean isTyping) {
        try {
            RealTimeTypingEvent event = this.typingAdapter.fromJson(data);

            // Both typing events share one body shape; the flag only picks the start or stop type,
            // and the note flag is carried into either.
            return isTyping ? new RealtimeEventData.AgentTyping(event.isNote()) : new RealtimeEventData.AgentTypingStopped(event.isNote());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Agent-ended and inactivity-ended chats differ only in the end reason paired with the chat id
     * read from the wrapper.
     */
    private final RealtimeEventData.EndChat parseAgentEndChat(String data) {
        return new RealtimeEventData.EndChat(this.parseChatId(data), ChatState.EndReason.AGENT_END_CHAT);
    }

    private final RealtimeEventData.EndChat parseStaleEndChat(String data) {
        return new RealtimeEventData.EndChat(this.parseChatId(data), ChatState.EndReason.STALE_USER_ACTIVITY);
    }

    private final RealtimeEventData parseAgentEventAction(String data) {
        try {
            // Only the agent-disconnected action yields AgentLeft; every other action name becomes
            // Unsupported.
            String actionName = this.eventWrapperAdapter.fromJson(data).getData().getAction();
            EventAction event = EventAction.Companion.fromActionName(actionName);
            RealtimeEventData eventData ;
            switch(event) {
                case AGENT_DISCONNECTED:
                    eventData =  RealtimeEventData.AgentLeft.INSTANCE;
                    break;
                default:
                    eventData = RealtimeEventData.Unsupported.INSTANCE;
                    break;
            }
            return eventData;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private final String parseEventId(String data) {
        try {
            return this.eventWrapperAdapter.fromJson(data).getData().getEventId();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private final RealtimeEventData parseAddMessage(String data) {
        String eventId = this.parseEventId(data);
        // A null or empty event id, e.g. a wrapper whose eventId is "", yields Unsupported rather
        // than an AddMessage carrying an empty id; updates below follow the same rule.
        return eventId == null || eventId.length() == 0 ? RealtimeEventData.Unsupported.INSTANCE : new RealtimeEventData.AddMessage(eventId);
    }

    private final RealtimeEventData parseUpdateMessage(String data) {
        String eventId = this.parseEventId(data);
        return eventId == null || eventId.length() == 0 ? RealtimeEventData.Unsupported.INSTANCE : new RealtimeEventData.UpdateMessage(eventId);
    }

    private final String parseChatId(String data) {
        try {
            return this.eventWrapperAdapter.fromJson(data).getData().getChatId();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final RealtimeEventData parseRealtimeEvent(String eventName, String data) {
        Intrinsics.checkParameterIsNotNull(eventName, "eventName");
        Intrinsics.checkParameterIsNotNull(data, "data");
        EventType event = EventType.Companion.fromEventName(eventName);
        switch(event) {
            case AGENT_JOINED:
                return this.parseAgentJoined(data);
            case MESSAGE_ADDED:
                return this.parseAddMessage(data);
            case MESSAGE_UPDATED:
                return this.parseUpdateMessage(data);
            case CHAT_ENDED:
                return this.parseAgentEndChat(data);
            case CHAT_ENDED_INACTIVE:
                return this.parseStaleEndChat(data);
            case EVENT_ADDED:
                return this.parseAgentEventAction(data);
            case USER_TYPING:
                return this.parseTyping(data, true);
            case USER_STOPPED_TYPING:
                return this.parseTyping(data, false);
            // This event needs no body, so data is not decoded.
            case CUSTOMER_INACTIVE:
                return RealtimeEventData.InactivityCustomer.INSTANCE;
        }
        // Reached for any event type that has no case above.
        return RealtimeEventData.Unsupported.INSTANCE;
    }

    // Rethrows checked exceptions from the JSON adapters without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
