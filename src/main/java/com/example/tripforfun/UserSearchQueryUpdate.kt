package com.example.tripforfun

/**
 * A new query drops old results and cursor; query is kept as typed, cleanQuery only decides
 * searching.
 */
internal fun userSearchQueryUpdate(
    state: FriendsUiState,
    cleanQuery: String,
    query: String,
): FriendsUiState = state.copy(
    activeTab = FriendsTab.FIND,
    userSearchQuery = query,
    userResults = emptyList(),
    userNextCursor = null,
    // Searching only starts once the query has at least two characters.
    isSearching = cleanQuery.length >= 2,
    canRequestMoreSearchUsers = false,
    errorMessage = null,
)
