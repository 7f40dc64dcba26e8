/*
 * Appends a page of found users and its cursor, or on failure keeps both and flags a load error.
 */
package com.example.tripforfun

import kotlin.Result

internal fun loadMoreUserSearch(
    result: Result<FriendSearchPage>,
    state: FriendsUiState,
): FriendsUiState {
    val payload = result.getOrNull()
    return state.copy(
        userSearchResults = payload?.let { state.userSearchResults + it.users } ?: state.userSearchResults,
        userSearchNextCursor = if (payload != null) payload.nextCursor else state.userSearchNextCursor,
        hasSearchedUsers = true,
        isSearchingUsers = false,
        errorMessage = result.exceptionOrNull()?.let { FriendsMessage.LoadFailed },
    )
}
