/*
 * Serializable server social profile in which only userId is required, and any field missing from
 * the input decodes as null.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerSocialProfileDto(
    val userId: String,
    val displayName: String? = null,
    val username: String? = null,
    val avatarUrl: String? = null,
    val presence: ServerPresenceDto? = null
)
