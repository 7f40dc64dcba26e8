/*
 * Serializable request body that turns a reaction on or off; evidence fields default to null.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerFeedReactionRequestDto(
    val active: Boolean,
    val evidenceType: String? = null,
    val evidenceRef: String? = null
)
