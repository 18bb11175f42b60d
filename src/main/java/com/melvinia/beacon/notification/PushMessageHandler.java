/*
 * Consumes push data as string pairs; true means it was handled.
 */
package com.melvinia.beacon.notification;

import java.util.Map;

public interface PushMessageHandler {

    boolean handlePushMessage(Map<String, String> remoteMessageData);
}
