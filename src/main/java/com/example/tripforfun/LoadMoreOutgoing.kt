/*
 * Appends a page of outgoing requests and its cursor, clearing the loading flag after success or
 * failure.
 */
package com.example.tripforfun

import kotlin.Result

internal fun loadMoreOutgoing(
    result: Result<FriendRequestsPage>,
    state: FriendsUiState,
): FriendsUiState {
    val payload = result.getOrNull()
    return state.copy(
        outgoingRequests = payload?.let { state.outgoingRequests + it.requests } ?: state.outgoingRequests,
        outgoingNextCursor = if (payload != null) payload.nextCursor else state.outgoingNextCursor,
        isLoading = false,
        errorMessage = result.exceptionOrNull()?.let { FriendsMessage.LoadFailed },
    )
}
