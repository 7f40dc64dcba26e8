/*
 * Clears the search cursor and busy flag while the results stay in place.
 */
package com.example.tripforfun

internal fun resetUserSearchPaging(state: FriendsUiState): FriendsUiState {
    return state.copy(
        userSearchNextCursor = null,
        isSearchingUsers = false,
    )
}
