/*
 * Page of friend requests; missing fields decode as an empty list and null cursor.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerFriendRequestsPageDto(
    val requests: List<ServerFriendRequestDto> = emptyList(),
    val nextCursor: String? = null
)
