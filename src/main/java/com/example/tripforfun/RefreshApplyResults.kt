/*
 * Merges the three fetch results into the UI state. Each list and its cursor are replaced only
 * when their own fetch succeeded, otherwise the earlier values stay, and both loading flags are
 * cleared.
 */
package com.example.tripforfun

import kotlin.Result

internal fun refreshApplyResults(
    state: FriendsUiState,
    friendsResult: Result<FriendsPage>,
    incomingResult: Result<FriendRequestsPage>,
    outgoingResult: Result<FriendRequestsPage>,
): FriendsUiState {
    // getOrNull makes a failed fetch null, which is what selects the fallback to the old state
    // below.
    val friendsPage = friendsResult.getOrNull()
    val incomingRequestsPage = incomingResult.getOrNull()
    val outgoingRequestsPage = outgoingResult.getOrNull()
    val friends = friendsPage?.friends ?: state.friends
    val incomingRequests = incomingRequestsPage?.requests ?: state.incomingRequests
    val outgoingRequests = outgoingRequestsPage?.requests ?: state.outgoingRequests
    // The error is only shown when none of the three lists could be loaded.
    val hasNoData = friendsResult.isFailure && incomingResult.isFailure && outgoingResult.isFailure

    return state.copy(
        isLoading = false,
        isRefreshing = false,
        friends = friends,
        incomingRequests = incomingRequests,
        outgoingRequests = outgoingRequests,
        friendsNextCursor = if (friendsPage != null) friendsPage.nextCursor else state.friendsNextCursor,
        incomingNextCursor = if (incomingRequestsPage != null) incomingRequestsPage.nextCursor else state.incomingNextCursor,
        outgoingNextCursor = if (outgoingRequestsPage != null) outgoingRequestsPage.nextCursor else state.outgoingNextCursor,
        incomingRequestCount = friendsPage?.incomingRequestCount ?: state.incomingRequestCount,
        outgoingRequestCount = friendsPage?.outgoingRequestCount ?: state.outgoingRequestCount,
        errorMessage = if (hasNoData) FriendsMessage.LoadFailed else null,
    )
}
