/*
 * Converts between the SuggestedArticle subtypes and the flat SuggestedArticleJson shape, which
 * holds an id, a title and a url, for the store's Moshi instance.
 */
package com.melvinia.beacon.internal.core.data

import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.SuggestedArticle.SuggestedArticleJson
import com.melvinia.beacon.model.SuggestedArticle.SuggestedArticleWithId
import com.melvinia.beacon.model.SuggestedArticle.SuggestedArticleWithUrl
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal class SuggestedArticleAdapter {

    @FromJson
    fun fromJson(json: SuggestedArticleJson): SuggestedArticle {
        // A non-empty id always wins: {id:"a", url:"u"} decodes to an id article, and the url is
        // ignored. Null title or url becomes "".
        return if (json.id.isNullOrEmpty()) {
            SuggestedArticleWithUrl(title = json.title ?: "", url = json.url ?: "")
        } else {
            SuggestedArticleWithId(id = json.id)
        }
    }

    @ToJson
    fun toJson(suggestedArticle: SuggestedArticle): SuggestedArticleJson {
        return when (suggestedArticle) {
            is SuggestedArticleWithUrl -> {
                SuggestedArticleJson(id = null, title = suggestedArticle.title, url = suggestedArticle.url)
            }

            is SuggestedArticleWithId -> {
                SuggestedArticleJson(id = suggestedArticle.id, title = null, url = null)
            }

            else -> {
                // Any subtype other than the two handled here fails serialisation with this
                // exception.
                throw RuntimeException("Not support data type")
            }
        }
    }
}
