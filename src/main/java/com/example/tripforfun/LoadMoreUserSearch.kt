package com.example.tripforfun

import kotlin.Result

internal fun loadMoreUserSearch(
    result: Result<FriendSearchPage>,
    state: FriendsUiState,
): FriendsUiState {
    val payload = result.getOrNull()
    // userSearchLoaded becomes true even on failure, while results and cursor keep their previous
    // values.
    return state.copy(
        userSearchResults = payload?.let { state.userSearchResults + it.users } ?: state.userSearchResults,
        userSearchNextCursor = payload?.nextCursor ?: state.userSearchNextCursor,
        userSearchLoaded = true,
        userSearchLoading = false,
        message = result.exceptionOrNull()?.let { FriendsMessage.LoadFailed },
    )
}
