/*
 * Appends a fetched page of friends and takes its cursor, or on failure keeps both and sets a load
 * error.
 */
package com.example.tripforfun

import kotlin.Result

internal fun loadMoreFriends(
    result: Result<FriendsPage>,
    state: FriendsUiState,
): FriendsUiState {
    val payload = result.getOrNull()
    return state.copy(
        friends = payload?.let { state.friends + it.friends } ?: state.friends,
        friendsNextCursor = if (payload != null) payload.nextCursor else state.friendsNextCursor,
        isLoading = false,
        errorMessage = result.exceptionOrNull()?.let { FriendsMessage.LoadFailed },
    )
}
