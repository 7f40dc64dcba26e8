/*
 * Clears any error and sets the search or loading flag on state, chosen by snapshot's tab.
 */
package com.example.tripforfun

internal fun loadMoreStart(snapshot: FriendsUiState, state: FriendsUiState): FriendsUiState {
    return if (snapshot.selectedTab == FriendsTab.FIND) {
        state.copy(isSearchingUsers = true, errorMessage = null)
    } else {
        state.copy(isLoading = true, errorMessage = null)
    }
}
