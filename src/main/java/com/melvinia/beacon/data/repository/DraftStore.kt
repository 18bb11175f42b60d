/*
 * Keeps unsent message text for each conversation id in private shared preferences, as one JSON
 * object of id to text under a single key. Every public method reads and decodes the whole map,
 * and the writing methods re-encode and store all of it.
 */
package com.melvinia.beacon.data.repository

import android.content.Context
import com.melvinia.beacon.internal.chat.extensions.getStringOrEmpty
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

internal class DraftStore(
    context: Context,
) {
    private val prefs = context.getSharedPreferences(
        "com.melvinia.beacon.prefs.draft",
        Context.MODE_PRIVATE
    )

    companion object {
        private const val DRAFT_MAP_PREF_KEY = "com.melvinia.beacon.prefs.draft"
    }

    private fun readDrafts(): MutableMap<String, String> {
        // With no JSON saved yet, the result is an empty map, so the first save starts from
        // nothing.
        val json = prefs.getStringOrEmpty(DRAFT_MAP_PREF_KEY)
        return if (json.isEmpty()) {
            mutableMapOf()
        } else {
            val type = Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                String::class.java
            )
            val moshi = Moshi.Builder().build()
            val adapter = moshi.adapter<MutableMap<String, String>>(type)
            adapter.fromJson(json)!!
        }
    }

    private fun writeDrafts(drafts: Map<String, String>) {
        val type = Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            String::class.java
        )
        val moshi = Moshi.Builder().build()
        val adapter = moshi.adapter<Map<String, String>>(type)
        val json = adapter.toJson(drafts)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next read already sees the new map.
        prefs.edit().putString(DRAFT_MAP_PREF_KEY, json).apply()
    }

    fun getDraft(conversationId: String): String {
        val drafts = readDrafts()
        // A missing id gives an empty string, the same result as a draft that was saved empty.
        return if (drafts.containsKey(conversationId)) {
            return drafts[conversationId]!!
        } else {
            ""
        }
    }

    fun saveDraft(conversationId: String, draft: String) {
        val currentDraftMap = readDrafts()
        currentDraftMap[conversationId] = draft
        writeDrafts(currentDraftMap)
    }

    fun hasDraft(conversationId: String): Boolean {
        val currentDraftMap = readDrafts()
        // Returns false both for a missing id and for a draft saved as an empty string.
        return if(currentDraftMap.containsKey(conversationId))
            currentDraftMap[conversationId]!!.isNotEmpty()
        else
            false
    }

    fun clearDraft(conversationId: String) {
        val currentDraftMap = readDrafts()
        currentDraftMap.remove(conversationId)
        writeDrafts(currentDraftMap)
    }
}
