/*
 * Serializable request body whose only field is the targetUserId string.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerFriendRequestCreateRequestDto(
    val targetUserId: String
)
