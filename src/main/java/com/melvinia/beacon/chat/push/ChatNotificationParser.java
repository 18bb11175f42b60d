/*
 * Turns a push payload's string map into a typed chat notification by reading its action key.
 * Three actions map to agent-reply, chat-ended and inactivity notifications, each built from the
 * whole payload by its companion factory. A missing key or any other action yields the shared
 * unsupported instance, so callers never receive null.
 */
package com.melvinia.beacon.chat.push;

import com.melvinia.beacon.internal.chat.model.ChatNotifications;
import com.melvinia.beacon.internal.ui.model.BeaconNotification;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class ChatNotificationParser {
    public final BeaconNotification parse(Map<String, String> data) {
        String action ;
        Intrinsics.checkParameterIsNotNull(data, "data");
        action =  data.get("twi_action");

        if (action != null) {
            // The hash only narrows the branch, and equals still confirms the exact action, so a
            // different string with an equal hash ends as unsupported.
            int hashCode = action.hashCode();
            if (hashCode != -1404909440) {
                if (hashCode != -1115135538) {
                    if (hashCode == 1946001700) {
                        if (action.equals("BEACON_CHAT_AGENT_REPLY")) {
                            return ChatNotifications.BeaconChatReplyNotification.Companion.from(data);
                        }
                    }
                } else if (action.equals("BEACON_CHAT_ENDED")) {
                    return ChatNotifications.BeaconChatEndedNotification.Companion.from(data);
                }
            } else if (action.equals("BEACON_CHAT_INACTIVITY")) {
                return ChatNotifications.BeaconChatInactivityNotification.Companion.from(data);
            }
        }

        return ChatNotifications.UnsupportedNotification.INSTANCE;
    }
}
