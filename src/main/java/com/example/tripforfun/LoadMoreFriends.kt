package com.example.tripforfun

import kotlin.Result

internal fun loadMoreFriends(
    result: Result<FriendsPage>,
    state: FriendsUiState,
): FriendsUiState {
    val payload = result.getOrNull()
    // On failure the friends list and cursor stay as they were; only success appends.
    return state.copy(
        friends = payload?.let { state.friends + it.friends } ?: state.friends,
        friendsNextCursor = payload?.nextCursor ?: state.friendsNextCursor,
        loading = false,
        message = result.exceptionOrNull()?.let { FriendsMessage.LoadFailed },
    )
}
