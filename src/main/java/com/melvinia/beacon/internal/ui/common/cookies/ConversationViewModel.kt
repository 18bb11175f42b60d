package com.melvinia.beacon.internal.ui.common.cookies

import android.content.Context
import com.melvinia.beacon.internal.core.api.cookie.CookieDatastore

/**
 * The docs cookies kept in shared preferences: SessionCookieHandler stores the session id through
 * setCookieValue and the visit through setCookie; getCookie gives both as one Cookie header.
 */
internal class ConversationViewModel(context: Context) : CookieDatastore {

    private val prefs = context.getSharedPreferences("com.melvinia.beacon.cookies", Context.MODE_PRIVATE)

    /**
     * The session id comes first, then the visit, joined by "; ". A missing one is left out, and
     * when both are missing the result is "".
     */
    override fun getCookie(): String =
        listOfNotNull(
            prefs.getString(SESSION_ID, null)?.let { "$SESSION_ID=$it" },
            prefs.getString(VISIT, null)?.let { "$VISIT=$it" }
        ).joinToString("; ")

    override fun setCookie(cookie: String) {
        // apply() saves in the background, but a getCookie() right after already sees the new
        // value.
        prefs.edit().putString(VISIT, cookie).apply()
    }

    override fun setCookieValue(value: String) {
        prefs.edit().putString(SESSION_ID, value).apply()
    }

    /**
     * True when either cookie is stored, even if the other is missing.
     */
    override fun hasCookie(): Boolean =
        prefs.contains(SESSION_ID) || prefs.contains(VISIT)

    private companion object {
        // The key names also serve as the cookie names in the header getCookie builds.
        const val SESSION_ID = "beacon_docs_session_id"
        const val VISIT = "beacon_docs_visit"
    }
}
