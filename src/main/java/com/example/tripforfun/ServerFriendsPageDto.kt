package com.example.tripforfun

import kotlinx.serialization.Serializable

/** One page of the friends list plus incoming and outgoing request counts. */
@Serializable
data class ServerFriendsPageDto(
    val friends: List<ServerFriendDto> = emptyList(),
    val nextCursor: String? = null,
    val incomingRequestCount: Int = 0,
    val outgoingRequestCount: Int = 0,
)
