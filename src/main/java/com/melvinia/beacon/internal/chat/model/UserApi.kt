/*
 * Author record whose fields are nullable, except type, which defaults to unknown.
 */
package com.melvinia.beacon.internal.chat.model

data class UserApi(
    val id: Long?,
    val type: AuthorType = AuthorType.unknown,
    val displayName: String?,
    val initials: String?,
    val photo: String?
)
