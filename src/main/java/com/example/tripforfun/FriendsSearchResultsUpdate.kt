/*
 * Folds a friends page result into state. On failure the previous friends and counts are kept, but
 * the cursor becomes null and LoadFailed is set.
 */
package com.example.tripforfun

internal fun friendsSearchResultsUpdate(
    state: FriendsUiState,
    result: Result<FriendsPage>,
): FriendsUiState {
    val page = result.getOrNull()
    return state.copy(
        friends = page?.friends ?: state.friends,
        friendsNextCursor = page?.nextCursor,
        incomingRequestCount = page?.incomingRequestCount ?: state.incomingRequestCount,
        outgoingRequestCount = page?.outgoingRequestCount ?: state.outgoingRequestCount,
        isLoading = false,
        errorMessage = FriendsMessage.LoadFailed.takeIf { result.isFailure },
    )
}
