/*
 * Holds one serialized friend request between a requester and addressee profile; a missing status
 * decodes as pending.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerFriendRequestDto(
    val requestId: String,
    val requester: ServerSocialProfileDto,
    val addressee: ServerSocialProfileDto,
    val status: String = "pending",
    val createdAt: String? = null
)
