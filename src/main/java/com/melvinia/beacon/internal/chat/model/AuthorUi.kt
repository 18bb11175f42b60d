/*
 * Display model for a message author; type helpers classify it, and missing initials fall back to
 * a fixed default.
 */
package com.melvinia.beacon.internal.chat.model

data class AuthorUi(
    val id: Long?,
    val type: AuthorType = AuthorType.unknown,
    val displayName: String?,
    val initials: String?,
    val photo: String?
) {
    fun initialsForDisplay() = initials ?: DEFAULT_INITIALS

    fun isCustomer() = type == AuthorType.customer

    fun isSystem() = type == AuthorType.system

    companion object {
        const val DEFAULT_INITIALS = "NA"

        /**
         * Placeholder agent with id 0 and empty text fields.
         */
        fun emptyAgent() = AuthorUi(0, AuthorType.agent, "", "", "")
    }
}
