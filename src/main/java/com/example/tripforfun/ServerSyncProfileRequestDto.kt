/*
 * Serializable request with an optional display name and avatar URL, both defaulting to null.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerSyncProfileRequestDto(
    val displayName: String? = null,
    val avatarUrl: String? = null
)
