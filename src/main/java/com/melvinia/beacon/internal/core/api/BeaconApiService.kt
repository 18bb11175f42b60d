package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionsApi
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit interface of the docs API: article search, articles and suggestions.
 */
internal interface BeaconApiService {

  /** One page of the articles matching the query. */
  @GET("{beaconId}/docs/search")
  fun search(@Path("beaconId") beaconId: String,
             @Query("query") query: String?,
             @Query("page") page: Int): Call<BeaconArticleSearchApi>

  /** One article by its id. */
  @GET("{beaconId}/docs/articles/{articleId}")
  fun article(@Path("beaconId") beaconId: String,
              @Path("articleId") articleId: String): Call<BeaconArticle>

  /** The suggestions at the given URL, which need not be based on the base URL. */
  @GET fun suggestions(@Url url: String): Call<BeaconArticlesSuggestionsApi>

  companion object {
    // Retrofit needs a base URL that ends in '/'. serverUrl keeps the "/v1/" path, so a redirected
    // root still ends in one.
    private const val baseUrl = "https://beacon-cdn.example/v1/"

    // An absolute URL passed to suggestions replaces this base, so the beacon.server mapping is
    // not applied to it here. KotlinJsonAdapterFactory maps the Kotlin model classes by
    // reflection.
    fun create(okHttpClient: OkHttpClient): BeaconApiService = Retrofit.Builder()
        .baseUrl(serverUrl(baseUrl))
        .client(okHttpClient)
        .addConverterFactory(
            MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build())
        )
        .build()
        .create(BeaconApiService::class.java)
  }
}
