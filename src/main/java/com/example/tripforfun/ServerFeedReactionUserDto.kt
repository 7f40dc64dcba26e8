/*
 * Serializable record pairing a user id with optional display, avatar, timestamp and evidence
 * fields.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any of them.
 */
@Serializable
data class ServerFeedReactionUserDto(
    val userId: String = "",
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val reactedAt: String? = null,
    val evidenceType: String? = null
)
