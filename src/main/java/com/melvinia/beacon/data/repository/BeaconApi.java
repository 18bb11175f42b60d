package com.melvinia.beacon.data.repository;

import com.melvinia.beacon.internal.core.model.BeaconArticle;
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi;
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion;
import com.melvinia.beacon.internal.core.model.BeaconConfig;
import com.melvinia.beacon.internal.ui.model.BeaconAgent;
import com.melvinia.beacon.internal.ui.model.BeaconConversation;
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadsApi;
import com.melvinia.beacon.internal.ui.model.BeaconConversationsApi;
import com.melvinia.beacon.internal.ui.model.BeaconCustomField;

import java.io.IOException;
import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * Coroutine-style API: each call returns either the result or a suspension marker, and completes
 * through the continuation.
 */
public interface BeaconApi {

    /**
     * Page is passed through as given; the numbering base is set by the caller and the server.
     */
    Object fetchConversations(
        int page,
        Continuation<? super BeaconConversationsApi> continuation
    ) throws IOException;

    /**
     * Results come back one page at a time; the query is passed unchanged.
     */
    Object searchArticles(
        String query,
        int page,
        Continuation<? super BeaconArticleSearchApi> continuation
    ) throws IOException;

    Object fetchArticle(
        String articleId,
        Continuation<? super BeaconArticle> continuation
    ) throws IOException;

    /**
     * Takes no arguments, so the suggestions depend only on the current configuration.
     */
    Object fetchArticleSuggestions(Continuation<? super List<BeaconArticleSuggestion>> continuation) throws IOException;

    /**
     * Threads of one conversation, paged like conversations.
     */
    Object fetchConversationThreads(
        String conversationId,
        int page,
        Continuation<? super BeaconConversationThreadsApi> continuation
    ) throws IOException;

    Object fetchConversation(
        String conversationId,
        Continuation<? super BeaconConversation> continuation
    ) throws IOException;

    Object fetchCustomFields(Continuation<? super List<BeaconCustomField>> continuation) throws IOException;

    /**
     * Delivers a boxed Integer through the continuation.
     */
    Object fetchUnreadCount(Continuation<? super Integer> continuation) throws IOException;

    Object fetchConfig(Continuation<? super BeaconConfig> continuation) throws IOException;

    Object fetchAgents(Continuation<? super List<BeaconAgent>> continuation) throws IOException;
}
