/*
 * Fetches help articles, suggestions and search results for the app id stored in the datastore.
 * Every call blocks the calling thread through execute(). A non-2xx response is thrown as
 * HttpException, and network failures surface as IOException.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearch
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionsApi
import java.io.IOException
import retrofit2.HttpException

internal class CoreApiClient(
    private val datastore: BeaconDatastore,
    private val coreApiService: BeaconApiService
) {
    @Suppress("PrivatePropertyName")
    private val SUGGESTIONS_URL = "https://docs-cdn.example/v1/%s/docs/suggestions"

    companion object {
        /**
         * searchArticles always asks for this page, so later result pages are never fetched here.
         */
        internal const val FIRST_PAGE = 1
    }

    @Throws(IOException::class)
    fun getArticleById(articleId: String): BeaconArticle? {
        val appId = datastore.appId()
        val response = coreApiService.article(appId, articleId).execute()
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
        // A successful response with an empty body returns null.
        return response.body()
    }

    fun getDatastore(): BeaconDatastore = datastore

    @Throws(IOException::class)
    fun getSuggestions(): List<BeaconArticleSuggestion> {
        val appId = datastore.appId()
        val url = String.format(serverUrl(SUGGESTIONS_URL), appId)

        val response = coreApiService.suggestions(url).execute()

        if (!response.isSuccessful) {
            throw HttpException(response)
        }

        // A missing body or a missing item list both yield an empty list, never null.
        return response.body()?.items.orEmpty()
    }

    @Throws(IOException::class)
    fun searchArticles(query: String): List<BeaconArticleSearch> {
        val appId = datastore.appId()
        val response = coreApiService.search(appId, query, FIRST_PAGE).execute()

        if (!response.isSuccessful) {
            throw HttpException(response)
        }
        return response.body()?.items.orEmpty()
    }
}
