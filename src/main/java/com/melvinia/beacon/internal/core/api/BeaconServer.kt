package com.melvinia.beacon.internal.core.api

/**
 * The one setting that points Beacon's API clients at another server, such as the stand-in
 * server on this machine: the system property beacon.server, that server's root URL. Every host
 * then maps to the root with its path kept ("https://api.helpdesk.example/v1/" becomes
 * "<root>/v1/"); unset, the URL stays as the code names it.
 */
internal fun serverUrl(url: String): String {
    val root = System.getProperty("beacon.server")?.trimEnd('/') ?: return url
    // Only the http/https scheme and host are stripped. A URL without them is appended to the root
    // unchanged.
    return root + url.replaceFirst(Regex("^https?://[^/]+"), "")
}
