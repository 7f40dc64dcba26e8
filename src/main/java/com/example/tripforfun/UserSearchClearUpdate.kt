/*
 * Only stops the user-search spinner, leaving the query and results as they are.
 */
package com.example.tripforfun

internal fun userSearchClearUpdate(state: FriendsUiState): FriendsUiState = state.copy(
    isSearchingUsers = false,
)
