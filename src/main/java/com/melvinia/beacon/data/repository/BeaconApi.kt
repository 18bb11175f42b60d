/*
 * Declares the suspending reads of the beacon's remote data: pages of conversations and their
 * threads, article search, single articles and suggestions, custom fields, a conversation count,
 * the config and the agents. Every method declares IOException, so a Java caller must handle it
 * and a Kotlin caller sees network failures as thrown exceptions.
 */
package com.melvinia.beacon.data.repository

import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.BeaconConversation
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomField

import java.io.IOException

/**
 * Coroutine-style API: each call suspends until its result is ready.
 */
internal interface BeaconApi {

    @Throws(IOException::class)
    suspend fun fetchConversations(
        page: Int
    ): BeaconConversationsApi

    /**
     * query is nullable, so a search may be requested with no term at all; page picks one page of
     * the results.
     */
    @Throws(IOException::class)
    suspend fun searchArticles(
        query: String?,
        page: Int
    ): BeaconArticleSearchApi

    @Throws(IOException::class)
    suspend fun fetchArticle(
        articleId: String
    ): BeaconArticle

    @Throws(IOException::class)
    suspend fun fetchArticleSuggestions(): List<BeaconArticleSuggestion>

    /**
     * Threads are paged per conversation, so the id and the page together pick one slice.
     */
    @Throws(IOException::class)
    suspend fun fetchConversationThreads(
        conversationId: String,
        page: Int
    ): BeaconConversationThreadsApi

    @Throws(IOException::class)
    suspend fun fetchConversation(
        conversationId: String
    ): BeaconConversation

    @Throws(IOException::class)
    suspend fun fetchCustomFields(): List<BeaconCustomField>

    /**
     * Delivers the count of the customer's conversations.
     */
    @Throws(IOException::class)
    suspend fun fetchConversationsCount(): Int

    @Throws(IOException::class)
    suspend fun fetchConfig(): BeaconConfig

    @Throws(IOException::class)
    suspend fun fetchAgents(): List<BeaconAgent>
}
