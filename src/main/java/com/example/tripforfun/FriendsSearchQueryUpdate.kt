/*
 * Switches to the friends tab, stores the query, and marks loading while clearing any error.
 */
package com.example.tripforfun

internal fun friendsSearchQueryUpdate(state: FriendsUiState, query: String): FriendsUiState = state.copy(
    selectedTab = FriendsTab.FRIENDS,
    friendsSearchQuery = query,
    isLoading = true,
    errorMessage = null,
)
