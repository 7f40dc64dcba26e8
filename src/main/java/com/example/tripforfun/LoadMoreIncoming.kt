/*
 * Merges a page of incoming requests onto the current list and clears the loading flag whether the
 * fetch succeeded or failed.
 */
package com.example.tripforfun

import kotlin.Result

internal fun loadMoreIncoming(
    result: Result<FriendRequestsPage>,
    state: FriendsUiState,
): FriendsUiState {
    val payload = result.getOrNull()
    return state.copy(
        incomingRequests = payload?.let { state.incomingRequests + it.requests } ?: state.incomingRequests,
        incomingNextCursor = if (payload != null) payload.nextCursor else state.incomingNextCursor,
        isLoading = false,
        errorMessage = result.exceptionOrNull()?.let { FriendsMessage.LoadFailed },
    )
}
