package com.melvinia.beacon.chat.data;

import com.melvinia.beacon.chat.events.ChatState;

/**
 * Holds the single active chat's status, id, pending end reason and chat token.
 */
public interface ChatDatastore {

    /**
     * Get the current chat status
     */
    ChatState.ChatStatus getChatStatus();

    /**
     * Stores the end reason to report later, read back through getPendingEvent.
     */
    void setPendingEvent(ChatState.EndReason chatEnded);

    /**
     * Save a new chat status
     */
    void setChatStatus(ChatState.ChatStatus chatState);

    /**
     * Checks if the [chatId] is active
     *
     * @param chatId the chat id
     * @return true if [chatId] is currently active, otherwise false.
     */
    boolean isChatIdActive(String chatId);

    /**
     * Retrieve the current active chatId
     */
    String getChatId();

    /**
     * Save the current active chatId
     */
    void setChatId(String chatId);

    /**
     * Get the current pending event
     * @return [ChatState.EndReason] pending event
     */
    ChatState.EndReason getPendingEvent();
    /**
     * Cache the chat token
     */
    void setChatToken(String chatToken);

    /**
     * Retrieve the cached chat token
     */
    String getChatToken();

    /**
     * Clear the currently active chat information
     */
    void clearChat();
}
