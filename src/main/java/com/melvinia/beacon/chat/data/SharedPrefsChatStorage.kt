/*
 * Persists the chat session's id, token, status and end reason as strings in one private
 * SharedPreferences file. Enums are written by name and read back with valueOf, which throws
 * IllegalArgumentException when a stored string matches no constant. Setters write asynchronously
 * with apply, while clearChat removes every key synchronously.
 */
package com.melvinia.beacon.chat.data

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.melvinia.beacon.chat.events.ChatState
import com.melvinia.beacon.internal.chat.extensions.getStringOrEmpty

internal class SharedPrefsChatStorage(context: Context) :
    ChatDatastore {

    private val chatIdKey: String = "com.melvinia.beacon.CHAT_ID"

    private val chatTokenKey: String = "com.melvinia.beacon.CHAT_TOKEN"

    private val chatStateKey: String = "com.melvinia.beacon.CHAT_STATE"

    private val finishedReasonKey: String = "com.melvinia.beacon.FINISHED_REASON"

    private val preferences: SharedPreferences =
        context.getSharedPreferences(
            "com.melvinia.beacon.chat_prefs",
            Context.MODE_PRIVATE
        )

    override fun isChatIdActive(aChatId: String): Boolean {
        // True only when the given id equals the stored one exactly, as String equality is
        // case-sensitive.
        return getChatId() == aChatId
    }

    override fun getChatId(): String = preferences.getStringOrEmpty(chatIdKey)

    override fun setChatId(value: String) {
            preferences.edit().putString(chatIdKey, value).apply()
        }

    override fun getChatToken(): String = preferences.getStringOrEmpty(chatTokenKey)

    override fun setChatToken(value: String) {
            preferences.edit().putString(chatTokenKey, value).apply()
        }

    override fun getChatStatus(): ChatState.ChatStatus {
            // IDLE's name is passed as the default for when no status has been stored.
            val chatState = preferences.getStringOrEmpty(chatStateKey, ChatState.ChatStatus.IDLE.name)
            return ChatState.ChatStatus.valueOf(chatState)
        }

    override fun setChatStatus(value: ChatState.ChatStatus) {
            preferences.edit().putString(chatStateKey, value.name).apply()
        }

    override fun getPendingEvent(): ChatState.EndReason {
            // NOT_FINISHED's name is passed as the default for when no end reason has been stored.
            val pendingEvent =
                preferences.getStringOrEmpty(finishedReasonKey, ChatState.EndReason.NOT_FINISHED.name)
            return ChatState.EndReason.valueOf(pendingEvent)
        }

    override fun setPendingEvent(value: ChatState.EndReason) {
            preferences.edit().putString(finishedReasonKey, value.name).apply()
        }

    /**
     * commit blocks until the cleared file is written, so the reset is on disk before clearChat
     * returns.
     */
    @SuppressLint("ApplySharedPref")
    override fun clearChat() {
        preferences.edit()
            .clear()
            .commit()
    }
}
