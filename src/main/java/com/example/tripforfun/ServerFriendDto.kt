/*
 * Serializable friend entry: a social profile plus an optional friendsSince string, null if
 * omitted.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerFriendDto(
    val user: ServerSocialProfileDto,
    val friendsSince: String? = null
)
