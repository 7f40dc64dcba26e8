/*
 * Serializable relationship record keyed by userId; presence defaults to null when not provided.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerFriendRelationshipDto(
    val userId: String,
    val relationship: String,
    val presence: ServerPresenceDto? = null
)
