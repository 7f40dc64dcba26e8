/*
 * Serializable request body that carries only the presence status string.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerPresenceUpdateRequestDto(val status: String)
