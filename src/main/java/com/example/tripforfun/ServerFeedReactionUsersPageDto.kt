/*
 * Pages users who gave one reaction on a feed object; every field defaults when its key is absent.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerFeedReactionUsersPageDto(
    val objectType: String = "",
    val objectId: String = "",
    val reactionType: String = "",
    val totalCount: Int = 0,
    val users: List<ServerFeedReactionUserDto> = emptyList(),
)
