package com.example.tripforfun

internal fun userSearchResultsUpdate(
    state: FriendsUiState,
    result: Result<FriendSearchPage>,
): FriendsUiState {
    // A failed search leaves an empty list and null cursor.
    val page = result.getOrNull()
    return state.copy(
        userSearchResults = page?.users ?: emptyList(),
        userSearchNextCursor = page?.nextCursor,
        isSearchingUsers = false,
        errorMessage = FriendsMessage.LoadFailed.takeIf { result.isFailure },
    )
}
