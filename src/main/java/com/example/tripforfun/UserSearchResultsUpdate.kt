package com.example.tripforfun

internal fun userSearchResultsUpdate(
    state: FriendsUiState,
    result: Result<FriendSearchPage>,
): FriendsUiState {
    // A failed search leaves an empty list and null cursor, yet paging is still re-enabled.
    val page = result.getOrNull()
    return state.copy(
        userResults = page?.users ?: emptyList(),
        userNextCursor = page?.nextCursor,
        canRequestMoreSearchUsers = true,
        isSearching = false,
        isLoadingMoreSearchUsers = false,
        errorMessage = FriendsMessage.LoadFailed.takeIf { result.isFailure },
    )
}
