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
    selectedTab = FriendsTab.FIND,
    userSearchQuery = query,
    userSearchResults = emptyList(),
    userSearchNextCursor = null,
    // Searching only starts once the query has at least two characters.
    isSearchingUsers = cleanQuery.length >= 2,
    errorMessage = null,
)
