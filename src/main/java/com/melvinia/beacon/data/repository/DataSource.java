package com.melvinia.beacon.data.repository;

/**
 * Tells where a result was loaded from.
 */
public enum DataSource {

    /**
     * The data will be retrieved from the cache.
     */
    CACHE,

    /**
     * The data will be retrieved from a remote data source.
     */
    REMOTE
}
