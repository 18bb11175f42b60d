/*
 * Gives Glide a cache key that ignores the query string, so image URLs that differ only after '?'
 * share one cached entry.
 */
package com.melvinia.beacon.core.chat.events.image;

import com.bumptech.glide.load.model.GlideUrl;

import kotlin.jvm.internal.Intrinsics;

/**
 * Uses the URL without its query string as the cache key.
 */
public final class QueryStrippedGlideUrl extends GlideUrl {
    public QueryStrippedGlideUrl(String url) {
        super(url);
    }

    @Override
    public String getCacheKey() {


        String url = toStringUrl();

        // Cuts at the first '?', e.g. img/a.png?sig=1 becomes img/a.png; a URL without one is
        // returned unchanged.
        if (url.contains("?")) {
            int indexOf = url.indexOf("?");
            url = url.substring(0, indexOf);
            Intrinsics.checkExpressionValueIsNotNull(url, "(this as java.lang.Strin\u2026ing(startIndex, endIndex)");
        }
        return url;
    }
}
