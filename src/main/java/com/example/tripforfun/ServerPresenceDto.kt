/*
 * Serializable presence snapshot; its defaults let decoding succeed when fields are absent.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerPresenceDto(
    val status: String = "unknown",
    val isOnline: Boolean = false,
    val lastSeenAt: String? = null
)
