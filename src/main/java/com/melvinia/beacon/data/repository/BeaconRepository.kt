/*
 * Serves article, conversation, custom field, config and agent data, mostly by forwarding each
 * call straight to the API client. Only the config and the agent list are cached: the config in
 * the datastore and the agents in memory. needsRefresh decides for both by comparing the last
 * fetch time with each cache duration, and it forces a refetch when the stored config's id differs
 * from the app id. fetchConfig also applies the config's colour and labels to the shared progress
 * and string holders on every call.
 */
package com.melvinia.beacon.data.repository

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.Labels
import com.melvinia.beacon.internal.ui.api.BeaconUiApi
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.ProgressState
import com.melvinia.beacon.internal.ui.extensions.parseColor
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import org.threeten.bp.Instant

internal class BeaconRepository(
    private val apiClient: BeaconUiApi,
    private val datastore: BeaconDatastore,
    private val beaconColours: ProgressState,
    private val stringResolver: BeaconStrings,
) : BeaconApi {

    /**
     * Time of the last valid config save; it stays null until one succeeds, which makes
     * needsRefresh return true.
     */
    private var configFetchedAt: Instant? = null

    companion object {
        /**
         * These durations, in seconds, are passed to minusSeconds when refresh is checked: 60 for
         * the config and 180 for agents.
         */
        const val configCacheDuration = 60 * 1L
        const val agentsCacheDuration = 60 * 3L
    }

    /**
     * An invalid config is dropped without touching configFetchedAt, so the next fetchConfig calls
     * the API again and meanwhile returns the config already in the datastore.
     */
    private fun saveConfig(config: BeaconConfig) {
        if (config.isValid()) {
            datastore.config = config
            configFetchedAt = Instant.now()
        }
    }

    private fun applyStyle(color: String, labels: Labels) {
        beaconColours.progress = color.parseColor()
        stringResolver.setLabels(labels)
    }

    // Always refresh when nothing was fetched yet or the stored config belongs to another app
    private fun needsRefresh(
        lastTime: Instant?,
        cacheDuration: Long
    ): Boolean {
        return if (lastTime != null && datastore.appId == datastore.config.id)
            // Example with 180 seconds: after a fetch 100 seconds ago, now minus 180 is before
            // lastTime, so there is no refresh; after 200 seconds it is after lastTime, and a
            // refresh runs.
            Instant.now().minusSeconds(cacheDuration).isAfter(lastTime)
        else
            true
    }

    override suspend fun fetchArticleSuggestions() =
        apiClient.getArticleSuggestions()

    override suspend fun searchArticles(text: String?, page: Int) =
        apiClient.searchArticles(text = text, page = page)

    override suspend fun fetchArticle(articleId: String) =
        apiClient.getArticle(articleId)

    override suspend fun fetchConversations(page: Int) =
        apiClient.getConversations(page)

    override suspend fun fetchConversationThreads(id: String, page: Int) =
        apiClient.getConversationThreads(id, page)

    override suspend fun fetchConversation(id: String) =
        apiClient.getConversation(id)

    /**
     * Get a list of custom fields if the feature is enabled
     */
    override suspend fun fetchCustomFields(): List<BeaconCustomField> {
        return if (datastore.contactForm.customFieldsEnabled)
            apiClient.getCustomFields()
        else
            emptyList()
    }

    override suspend fun fetchConversationsCount() = apiClient.getConversationsCount()

    override suspend fun fetchConfig(): BeaconConfig {
        if (needsRefresh(configFetchedAt, configCacheDuration)) {
            saveConfig(apiClient.getConfig())
        }
        // Styling is reapplied even when nothing was fetched, so the progress colour and labels
        // always match the config returned.
        datastore.config.let {
            applyStyle(it.display.color, it.labels)
            return it
        }
    }

    private var cachedAgents: List<BeaconAgent> = emptyList()
    private var agentsFetchedAt: Instant? = null

    override suspend fun fetchAgents(): List<BeaconAgent> {
        // Agents use the same app-id check as the config, so a stored config for another app also
        // forces a new agent list.
        if (needsRefresh(agentsFetchedAt, agentsCacheDuration)) {
            cachedAgents = apiClient.getAgents()
            agentsFetchedAt = Instant.now()
        }
        return cachedAgents
    }
}
